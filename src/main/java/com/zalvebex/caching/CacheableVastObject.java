package com.zalvebex.caching;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.caching.vast.ModelParsingInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * A parsed VAST ad: what playing and reporting it needs, plus its state in the media cache. The
 * tracking lists hold the URLs of the InLine ad and of every Wrapper that led to it.
 */
public class CacheableVastObject {
    @NonNull
    public final ModelParsingInfo info;
    @NonNull
    public final String mediaFileUrl;
    /**
     * The picked MediaFile's type and size attributes; 0 when a size was missing.
     */
    @NonNull
    public final String mediaFileType;
    public final int mediaWidth;
    public final int mediaHeight;
    /**
     * The Linear creative's duration in ms, -1 when missing or malformed.
     */
    public final long durationMs;
    @NonNull
    public final List<String> impressionUrls;
    @NonNull
    public final List<String> errorUrls;
    /**
     * Tracking URLs by event name, such as "start" or "complete".
     */
    @NonNull
    public final Map<String, List<String>> trackingUrls;
    @Nullable
    public final String clickThroughUrl;
    @NonNull
    public final List<String> clickTrackingUrls;

    @Nullable
    private File mLocalFile;
    private long mFileSize;
    private long mDownloadTimestamp;

    public CacheableVastObject(@NonNull ModelParsingInfo info, @NonNull String mediaFileUrl, @NonNull String mediaFileType,
                               int mediaWidth, int mediaHeight, long durationMs, @NonNull List<String> impressionUrls,
                               @NonNull List<String> errorUrls, @NonNull Map<String, List<String>> trackingUrls,
                               @Nullable String clickThroughUrl, @NonNull List<String> clickTrackingUrls) {
        this.info = info;
        this.mediaFileUrl = mediaFileUrl;
        this.mediaFileType = mediaFileType;
        this.mediaWidth = mediaWidth;
        this.mediaHeight = mediaHeight;
        this.durationMs = durationMs;
        this.impressionUrls = impressionUrls;
        this.errorUrls = errorUrls;
        this.trackingUrls = trackingUrls;
        this.clickThroughUrl = clickThroughUrl;
        this.clickTrackingUrls = clickTrackingUrls;
    }

    /**
     * Called by the cache once the media file is completely on disk.
     */
    public void setCached(@NonNull File localFile, long fileSize, long downloadTimestamp) {
        mLocalFile = localFile;
        mFileSize = fileSize;
        mDownloadTimestamp = downloadTimestamp;
    }

    /**
     * The cached media file, null before the download finished.
     */
    @Nullable
    public File getLocalFile() {
        return mLocalFile;
    }

    /**
     * In bytes.
     */
    public long getFileSize() {
        return mFileSize;
    }

    /**
     * Wall-clock ms when the download started.
     */
    public long getDownloadTimestamp() {
        return mDownloadTimestamp;
    }

    @Override
    public String toString() {
        return "CacheableVastObject{providerId=" + info.providerId + ", serveId='" + info.serveId + '\''
                + ", mediaFileUrl='" + mediaFileUrl + '\'' + ", mediaFileType='" + mediaFileType + '\''
                + ", " + mediaWidth + "x" + mediaHeight + ", durationMs=" + durationMs
                + ", localFile=" + mLocalFile + ", fileSize=" + mFileSize + '}';
    }
}
