package com.zalvebex.caching;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.api.API;
import com.zalvebex.caching.vast.ModelParsingInfo;
import com.zalvebex.caching.vast.VastTagParserTask;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.DeviceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Downloads the media files of parsed VAST ads into the app's cache folder and keeps the cache
 * within the server's limits, reporting every download (VAST_STATUS) and removal (VAST_DELETE).
 * Downloads run on the calling thread. Sizes are reported in decimal megabytes (1000000 bytes).
 */
public class VastCacheManager {
    private static final String TAG = "VastCacheManager";

    /** The folder under the app's cache dir. */
    public static final String CACHE_FOLDER = "vast_cache";
    /**
     * Used for providers with no limit set. It bounds the connect, each read and the whole
     * transfer.
     */
    public static final long DEFAULT_DOWNLOAD_TIME_LIMIT_MS = 10000;

    /** VAST_STATUS errors of a download (IAB VAST codes); 0 is success. */
    public static final int ERROR_NONE = 0;
    /** The file is over the provider's size limit, or could not be stored. */
    public static final int ERROR_MEDIA_NOT_STORED = 400;
    /** A bad URL, a connection error or a non-2xx status. */
    public static final int ERROR_MEDIA_NOT_FOUND = 401;
    /**
     * The download ran past the provider's time limit.
     */
    public static final int ERROR_MEDIA_TIMEOUT = 402;

    /** VAST_DELETE reasons. */
    public static final int DELETE_REASON_COUNT = 1;
    public static final int DELETE_REASON_SIZE = 2;
    public static final int DELETE_REASON_EXPIRED = 3;

    /**
     * Decimal megabytes, so 5242880 bytes are reported as 5.24288.
     */
    public static final float BYTES_PER_MB = 1000000f;

    @NonNull
    private final API mApi;
    @NonNull
    private final DeviceInfo mDeviceInfo;
    @NonNull
    private final File mCacheDir;
    @Nullable
    private VastCacheConfig mConfig;
    @NonNull
    private int[] mPriorityList = new int[0];
    /**
     * Keyed by provider id and guarded by this object's lock, like the other state below.
     */
    private final Map<Integer, Integer> mDownloadTimeLimits = new HashMap<>();
    private final Map<Integer, Long> mMaxFileSizes = new HashMap<>();
    /** The cached objects, oldest first. */
    private final List<CacheableVastObject> mCache = new ArrayList<>();
    /** The provider and serve id of each object cached or being downloaded. */
    private final Set<String> mHeld = new HashSet<>();

    /**
     * Files left from an earlier run are deleted, since nothing refers to them any more.
     */
    public VastCacheManager(@NonNull Context context, @NonNull API api, @NonNull DeviceInfo deviceInfo) {
        mApi = api;
        mDeviceInfo = deviceInfo;
        mCacheDir = new File(context.getCacheDir(), CACHE_FOLDER);
        // listFiles returns null while the folder does not exist yet. Only files are deleted; a
        // non-empty subfolder stays.
        File[] leftovers = mCacheDir.listFiles();
        if (leftovers != null) {
            for (File file : leftovers) {
                file.delete();
            }
        }
    }

    public synchronized void setVastCacheConfig(@NonNull VastCacheConfig config) {
        mConfig = config;
    }

    /**
     * Provider ids, highest priority first. Objects of providers that come later, or not at all,
     * are evicted first.
     */
    public synchronized void setPriorityList(@NonNull int[] providerIds) {
        // Cloned, so a later change to the caller's array cannot reorder eviction.
        mPriorityList = providerIds.clone();
    }

    /**
     * A non-positive limit restores the default.
     */
    public synchronized void setProviderDownloadTimeLimit(int providerId, int ms) {
        // For example, 0 or -1 removes the entry and the limit returns to 10000 ms.
        if (ms > 0) {
            mDownloadTimeLimits.put(providerId, ms);
        } else {
            mDownloadTimeLimits.remove(providerId);
        }
    }

    public synchronized long getProviderDownloadTimeLimit(int providerId) {
        Integer ms = mDownloadTimeLimits.get(providerId);
        return ms != null ? ms : DEFAULT_DOWNLOAD_TIME_LIMIT_MS;
    }

    public synchronized void setProviderMaxFileSize(int providerId, long bytes) {
        mMaxFileSizes.put(providerId, bytes);
    }

    private synchronized long getProviderMaxFileSize(int providerId) {
        Long bytes = mMaxFileSizes.get(providerId);
        // A missing or non-positive size means no limit. Long.MAX_VALUE is larger than any content
        // length.
        return bytes != null && bytes > 0 ? bytes : Long.MAX_VALUE;
    }

    /**
     * Downloads the object's media file, reports the outcome and, on success, adds it to the cache
     * and evicts what no longer fits. An object whose provider and serve id are already cached, or
     * being downloaded, is skipped.
     */
    public void addVastCacheObject(@NonNull CacheableVastObject object) {
        ModelParsingInfo info = object.info;
        synchronized (this) {
            // The key is claimed under the lock before the download, so two threads never fetch
            // the same ad. The download itself runs outside the lock and does not block other
            // calls.
            if (!mHeld.add(key(info))) {
                FuseLog.d(TAG, "Already cached or downloading: " + object);
                return;
            }
        }
        // Wall clock for the report and the TTL check. nanoTime measures the duration, and clock
        // changes cannot skew it.
        long downloadTimestamp = System.currentTimeMillis();
        long start = System.nanoTime();
        Download download = new Download();
        URL url = null;
        try {
            url = new URL(object.mediaFileUrl);
            // A bad URL makes new URL throw MalformedURLException, which is an IOException.
            // download catches its own IOExceptions.
            download(download, url, object.mediaFileType, getProviderDownloadTimeLimit(info.providerId), getProviderMaxFileSize(info.providerId));
        } catch (IOException e) {
            FuseLog.w(TAG, "Bad media URL " + object.mediaFileUrl, e);
            download.error = ERROR_MEDIA_NOT_FOUND;
        }
        // Nanoseconds to ms: 2500000000 ns gives 2500.
        long duration = (System.nanoTime() - start) / 1000000;
        // Every attempt is reported, including failed ones, before the cache changes.
        report(info.providerId, downloadTimestamp, duration, download.size, download.error, download.httpStatus, url, info.campaignId, info.serveId);
        synchronized (this) {
            if (download.file != null) {
                FuseLog.d(TAG, "Cached " + object.mediaFileUrl + " in " + download.file);
                object.setCached(download.file, download.size, downloadTimestamp);
                mCache.add(object);
            } else {
                // A failed download frees the key, so the same ad can be tried again.
                mHeld.remove(key(info));
            }
            // Eviction runs after every attempt, including failed ones, so expiry and any new
            // config take effect here.
            evict(System.currentTimeMillis());
        }
    }

    /**
     * Reports a tag that could not be parsed; host and path are "" without a URL.
     */
    public void onVastProcessingError(int providerId, int vastError, int httpResponseCode, @Nullable URL url,
                                      @Nullable Integer campaignId, @Nullable String serveId) {
        // Reported as a zero-length, zero-byte attempt at the current time.
        report(providerId, System.currentTimeMillis(), 0, 0, vastError, httpResponseCode, url, campaignId, serveId);
    }

    private void report(int providerId, long downloadTimestamp, long duration, long bytes, int vastError, int httpStatus,
                        @Nullable URL url, @Nullable Integer campaignId, @Nullable String serveId) {
        // The timestamp is sent as a string of wall-clock ms, and the size in decimal MB.
        mApi.registerVastStatus(providerId, String.valueOf(downloadTimestamp), duration, bytes / BYTES_PER_MB, vastError,
                httpStatus, url != null ? url.getHost() : "", url != null ? url.getPath() : "",
                campaignId != null ? campaignId.toString() : "", serveId != null ? serveId : "", null);
    }

    /**
     * Writes to a ".part" file first and renames it when complete, so the cache never holds a
     * partial file. Sets file only on success.
     */
    private void download(@NonNull Download download, @NonNull URL url, @NonNull String type, long limitMs, long maxBytes) {
        // A deadline in ms on the monotonic clock, covering the whole transfer. The socket
        // timeouts below only bound the connect and each single read.
        long deadline = System.nanoTime() / 1000000 + limitMs;
        HttpURLConnection connection = null;
        File part = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            // The timeouts take an int, so the long limit is capped at Integer.MAX_VALUE before
            // the cast.
            connection.setConnectTimeout((int) Math.min(Integer.MAX_VALUE, limitMs));
            connection.setReadTimeout((int) Math.min(Integer.MAX_VALUE, limitMs));
            // getResponseCode connects and may throw SocketTimeoutException, which is reported as
            // ERROR_MEDIA_TIMEOUT below.
            download.httpStatus = connection.getResponseCode();
            if (download.httpStatus < 200 || download.httpStatus >= 300) {
                download.error = ERROR_MEDIA_NOT_FOUND;
                return;
            }
            // getContentLength is -1 when no length is sent, which never exceeds the limit. The
            // loop then checks the real size.
            if (connection.getContentLength() > maxBytes) {
                FuseLog.w(TAG, url + " is over the limit of " + maxBytes + " bytes");
                // The announced length is reported as the size, although nothing was read.
                download.size = connection.getContentLength();
                download.error = ERROR_MEDIA_NOT_STORED;
                return;
            }
            // The constructor only deletes files, so the folder is created here when it is first
            // needed.
            if (!mCacheDir.isDirectory() && !mCacheDir.mkdirs()) {
                download.error = ERROR_MEDIA_NOT_STORED;
                return;
            }
            // createTempFile picks a unique name, so parallel downloads never share a file.
            part = File.createTempFile("vast_", ".part", mCacheDir);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    download.size += read;
                    // Checked before the write, so the chunk that crosses the limit is never
                    // written. The .part file is deleted in finally.
                    if (download.size > maxBytes) {
                        FuseLog.w(TAG, url + " is over the limit of " + maxBytes + " bytes");
                        download.error = ERROR_MEDIA_NOT_STORED;
                        return;
                    }
                    // The deadline is checked only between reads, so a read can block up to the
                    // read timeout past it.
                    if (System.nanoTime() / 1000000 > deadline) {
                        FuseLog.w(TAG, url + " took over " + limitMs + " ms");
                        download.error = ERROR_MEDIA_TIMEOUT;
                        return;
                    }
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
            // "video/mp4; codecs=avc1" gives "mp4". A type without '/' is used whole, since
            // indexOf returns -1.
            String subtype = type.substring(type.indexOf('/') + 1).split(";")[0].trim();
            // For example, vast_123.part becomes vast_123.mp4.
            File file = new File(mCacheDir, part.getName().replace(".part", "." + subtype));
            if (!part.renameTo(file)) {
                download.error = ERROR_MEDIA_NOT_STORED;
                return;
            }
            // Set only after the rename, so file is non-null only for a complete download.
            download.file = file;
        } catch (SocketTimeoutException e) {
            FuseLog.w(TAG, "Timeout downloading " + url);
            download.error = ERROR_MEDIA_TIMEOUT;
        } catch (IOException | ClassCastException e) {
            FuseLog.w(TAG, "Could not download " + url, e);
            download.error = ERROR_MEDIA_NOT_FOUND;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // After a successful rename the .part file no longer exists, so only an unfinished one
            // is deleted.
            if (part != null && part.exists()) {
                part.delete();
            }
        }
    }

    /**
     * Removes expired objects, then, lowest priority and oldest first, what is over the count and
     * size limits.
     */
    private void evict(long now) {
        // Iterates over a copy because remove changes mCache.
        for (CacheableVastObject object : new ArrayList<>(mCache)) {
            // The ad's own ttl wins over the config's; with neither set, the object never expires.
            // With ttl 3600, an object downloaded 3600001 ms before now expires.
            Integer ttl = object.info.ttl != null ? object.info.ttl : mConfig != null ? mConfig.ttl : null;
            // ttl * 1000L is computed in long, so a large ttl in seconds cannot overflow an int.
            if (ttl != null && now - object.getDownloadTimestamp() > ttl * 1000L) {
                remove(object, DELETE_REASON_EXPIRED, now);
            }
        }
        // order is taken after expiry, so it holds only the remaining objects.
        List<CacheableVastObject> order = new ArrayList<>(mCache);
        // The sort is stable, so objects of equal priority stay oldest first.
        Collections.sort(order, new Comparator<CacheableVastObject>() {
            @Override
            public int compare(CacheableVastObject a, CacheableVastObject b) {
                // A higher rank sorts first. With the list [7, 3], provider 9 (rank 2) comes
                // before 3 (rank 1), which comes before 7 (rank 0).
                return rank(b.info.providerId) - rank(a.info.providerId);
            }
        });
        // Any connection other than wifi uses numCell.
        Integer maxCount = mConfig == null ? null : mDeviceInfo.isConnectedToWifi() ? mConfig.numWifi : mConfig.numCell;
        int next = 0;
        // A negative count is treated as 0 and empties the cache. Each remove shrinks mCache by
        // one, so next never passes the end of order.
        while (maxCount != null && mCache.size() > Math.max(0, maxCount)) {
            remove(order.get(next++), DELETE_REASON_COUNT, now);
        }
        // Depends on the current free disk space, so the limit shrinks as the disk fills.
        long sizeLimit = getSizeLimit();
        // Continues where the count loop stopped. The bound on next ends the loop once every
        // object is gone.
        while (getCacheBytes() > sizeLimit && next < order.size()) {
            remove(order.get(next++), DELETE_REASON_SIZE, now);
        }
    }

    private void remove(@NonNull CacheableVastObject object, int reason, long now) {
        mCache.remove(object);
        // Frees the key so the same ad may be cached again.
        mHeld.remove(key(object.info));
        File file = object.getLocalFile();
        if (file != null) {
            file.delete();
        }
        // Reported after the removal, so the cache bytes exclude this object's file. An unlimited
        // size is sent as -1.
        long limit = getSizeLimit();
        FuseLog.d(TAG, "Removed " + object + " for reason " + reason);
        mApi.registerVastDelete(object.info.serveId != null ? object.info.serveId : "", getCacheBytes() / BYTES_PER_MB,
                limit == Long.MAX_VALUE ? -1 : limit / BYTES_PER_MB, object.getFileSize() / BYTES_PER_MB, now,
                object.getDownloadTimestamp(), object.getDownloadTimestamp(), false, reason, null);
    }

    /**
     * The position in the priority list; providers not in it come after all listed ones.
     */
    private int rank(int providerId) {
        for (int i = 0; i < mPriorityList.length; i++) {
            if (mPriorityList[i] == providerId) {
                return i;
            }
        }
        // Unlisted providers share the rank just past the last listed one, so they are evicted
        // before any listed provider.
        return mPriorityList.length;
    }

    /**
     * The smaller of the configured size and the disk pressure share of the free space, in
     * bytes; Long.MAX_VALUE when neither is set.
     */
    private long getSizeLimit() {
        long limit = Long.MAX_VALUE;
        if (mConfig != null && mConfig.cacheSize != null) {
            // For example, cacheSize 50 gives 50000000 bytes. The float product is cast to long.
            limit = (long) (mConfig.cacheSize * BYTES_PER_MB);
        }
        // A zero or negative diskPressure is ignored. With 0.1 and 2000000000 bytes usable, the
        // limit is 200000000.
        if (mConfig != null && mConfig.diskPressure != null && mConfig.diskPressure > 0) {
            limit = Math.min(limit, (long) (mConfig.diskPressure * mCacheDir.getUsableSpace()));
        }
        return limit;
    }

    @NonNull
    private static String key(@NonNull ModelParsingInfo info) {
        // Duplicate detection rests on this key: provider 5 and serve id "ab" give "5/ab".
        return info.providerId + "/" + info.serveId;
    }

    private long getCacheBytes() {
        long bytes = 0;
        for (CacheableVastObject object : mCache) {
            bytes += object.getFileSize();
        }
        return bytes;
    }

    private static class Download {
        int error = ERROR_NONE;
        /**
         * The report carries HTTP_STATUS_NONE until a status has been read.
         */
        int httpStatus = VastTagParserTask.HTTP_STATUS_NONE;
        /**
         * The bytes read so far, or the announced length when that alone was over the limit.
         */
        long size;
        @Nullable
        File file;
    }
}
