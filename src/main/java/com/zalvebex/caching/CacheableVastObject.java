package com.zalvebex.caching;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.caching.vast.ModelParsingInfo;

import java.io.File;

/**
 * A parsed VAST ad: its media file, plus its state in the media cache.
 */
public class CacheableVastObject {
    @NonNull
    public final ModelParsingInfo info;
    @NonNull
    public final String mediaFileUrl;
    /**
     * The picked MediaFile's type attribute.
     */
    @NonNull
    public final String mediaFileType;

    /**
     * setCached writes these fields and VastCacheManager reads them, both under the manager's
     * lock. The fields themselves are not synchronized.
     */
    @Nullable
    private File mLocalFile;
    private long mFileSize;
    private long mDownloadTimestamp;

    public CacheableVastObject(@NonNull ModelParsingInfo info, @NonNull String mediaFileUrl, @NonNull String mediaFileType) {
        this.info = info;
        this.mediaFileUrl = mediaFileUrl;
        this.mediaFileType = mediaFileType;
    }

    /**
     * Called by the cache once the media file is completely on disk.
     */
    public void setCached(@NonNull File localFile, long fileSize, long downloadTimestamp) {
        // All three fields are set together. Before this call the size and the timestamp are 0.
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
        // Leaves out the download timestamp. serveId prints as 'null' when it is not set.
        return "CacheableVastObject{providerId=" + info.providerId + ", serveId='" + info.serveId + '\''
                + ", mediaFileUrl='" + mediaFileUrl + '\'' + ", mediaFileType='" + mediaFileType + '\''
                + ", localFile=" + mLocalFile + ", fileSize=" + mFileSize + '}';
    }
}
