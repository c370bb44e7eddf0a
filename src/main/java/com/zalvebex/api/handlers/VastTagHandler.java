/*
 * Turns the VAST parts of a server response into cache settings and parsed, cached VAST objects.
 * handleResponse passes the cache config and priority list to the VastCacheManager. onPostHandle
 * records which provider ids are VAST, sets their download limits and size caps, and builds a
 * ModelParsingInfo for each VAST provider parameter set that carries a script. It then runs a
 * VastTagParserTask over them with this handler as its listener. Parsed objects reach the cache
 * through onTagParsed, and failures are reported to the cache manager through onParsingError.
 */
package com.zalvebex.api.handlers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.webkit.URLUtil;

import com.zalvebex.ActivityProvider;
import com.zalvebex.api.Response;
import com.zalvebex.api.ResponseHandler;
import com.zalvebex.caching.CacheableVastObject;
import com.zalvebex.caching.VastCacheManager;
import com.zalvebex.caching.vast.CacheableVastObjectFactory;
import com.zalvebex.caching.vast.ModelParsingInfo;
import com.zalvebex.caching.vast.VastTagParserTask;
import com.zalvebex.data.AdAdapterConfig;
import com.zalvebex.data.AdAdapterParameters;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.StringUtil;
import com.zalvebex.vast.util.DefaultMediaPicker;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VastTagHandler implements ResponseHandler, VastTagParserTask.Listener {
    private static final String TAG = "VastTagHandler";

    @NonNull
    public final VastCacheManager vastCacheManager;

    @NonNull
    private final ActivityProvider mActivityProvider;

    /**
     * Ids of providers whose config is VAST, filled in onPostHandle and only ever added to, so
     * parameters in a later response still match a VAST config received earlier.
     */
    private Set<Integer> vastProviderIds = new HashSet<Integer>();
    /**
     * Subset of vastProviderIds whose config asks for schema validation; it also grows across
     * responses and is read when building each ModelParsingInfo.
     */
    private Set<Integer> providerIdsThatShouldValidateSchema = new HashSet<Integer>();

    public VastTagHandler(@NonNull ActivityProvider activityProvider, @NonNull VastCacheManager vastCacheManager) {
        mActivityProvider = activityProvider;
        this.vastCacheManager = vastCacheManager;
    }

    @Override
    public boolean handleResponse(@NonNull Response response) {
        boolean handled = false;
        if (response.vastCacheConfig != null) {
            vastCacheManager.setVastCacheConfig(response.vastCacheConfig);
            handled = true;
        }
        if (response.vastPriorityList != null) {
            vastCacheManager.setPriorityList(response.vastPriorityList);
            handled = true;
        }
        return handled;
    }

    @Override
    public void onPostHandle(@NonNull Response response) {
        // Configs are scanned before parameters, so a VAST provider's config and parameters
        // arriving in one response match each other in the loop below.
        if (response.adAdapterConfigs != null && response.adAdapterConfigs.length > 0) {
            for (AdAdapterConfig adAdapterConfig : response.adAdapterConfigs) {
                if (adAdapterConfig.isVast) {
                    vastProviderIds.add(adAdapterConfig.id);
                    if (adAdapterConfig.shouldValidateSchema) {
                        providerIdsThatShouldValidateSchema.add(adAdapterConfig.id);
                    }
                    vastCacheManager.setProviderDownloadTimeLimit(adAdapterConfig.id, adAdapterConfig.vastCacheTimeout);
                    if (!StringUtil.isNullOrEmpty(adAdapterConfig.maxVastFileSize)) {
                        try {
                            // The limit arrives in megabytes as text, so "2.5" becomes 2.5 times
                            // BYTES_PER_MB, cut to a long; a non-numeric value skips
                            // setProviderMaxFileSize for this provider.
                            float sizeInMb = Float.parseFloat(adAdapterConfig.maxVastFileSize);
                            vastCacheManager.setProviderMaxFileSize(adAdapterConfig.id, (long) (sizeInMb * VastCacheManager.BYTES_PER_MB));
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }
        }
        List<ModelParsingInfo> modelParsingInfos = new ArrayList<ModelParsingInfo>();
        if (response.adAdapterParameters != null) {
            for (AdAdapterParameters adAdapterParameter : response.adAdapterParameters) {
                if (vastProviderIds.contains(adAdapterParameter.id)) {
                    // Parameter sets without a script value are not parsed at all.
                    String scriptTag = adAdapterParameter.values.get("script");
                    if (scriptTag != null) {
                        String serveId = adAdapterParameter.values.get("serve_id");
                        Integer campaignId = null;
                        try {
                            // Integer.parseInt throws NumberFormatException for a missing key as
                            // well as for non-numeric text, so either case leaves campaignId null.
                            campaignId = Integer.parseInt(adAdapterParameter.values.get("campaign_id"));
                        } catch (NumberFormatException ignored) {
                        }
                        Integer ttl;
                        try {
                            ttl = Integer.parseInt(adAdapterParameter.values.get("ttl_s"));
                        } catch (NumberFormatException ignored) {
                            ttl = null;
                        }
                        boolean shouldValidate = providerIdsThatShouldValidateSchema.contains(adAdapterParameter.id);
                        // Reads back the limit stored by setProviderDownloadTimeLimit in the
                        // config loop above.
                        long processingTimeout = vastCacheManager.getProviderDownloadTimeLimit(adAdapterParameter.id);
                        // Postroll is on only for exactly "1"; any other value or a missing key
                        // turns it off.
                        boolean shouldShowPostroll = "1".equals(adAdapterParameter.values.get("postroll"));
                        String endCardScript = adAdapterParameter.endCard.get("script");
                        String callToAction = adAdapterParameter.values.get("cta");
                        // Stays -1 when cb_ms is missing or not a number.
                        int closeButtonDelay = -1;
                        try {
                            closeButtonDelay = Integer.parseInt(adAdapterParameter.values.get("cb_ms"));
                        } catch (NumberFormatException ignored) {
                        }
                        ModelParsingInfo modelInfo = new ModelParsingInfo(adAdapterParameter.id, scriptTag, shouldValidate, serveId, campaignId, ttl, shouldShowPostroll, endCardScript, callToAction, closeButtonDelay, processingTimeout);
                        modelParsingInfos.add(modelInfo);
                    }
                }
            }
        }
        // No task is created when nothing qualifies, so an empty list never reaches the parser.
        if (modelParsingInfos.size() > 0) {
            Context context = mActivityProvider.get();
            VastTagParserTask task = new VastTagParserTask(context, new CacheableVastObjectFactory(new DefaultMediaPicker(context)), this);
            // runs the parsing synchronously on this thread instead of via execute
            task.doInBackground(modelParsingInfos);
        }
    }

    public void onTagParsed(CacheableVastObject cacheableVastObject) {
        // Each successfully parsed tag is added straight to the cache manager.
        vastCacheManager.addVastCacheObject(cacheableVastObject);
    }

    public void onParsingError(int vastError, int httpResponseCode, ModelParsingInfo info) {
        URL url;
        try {
            // The tag text may not be a URL, and the error is then reported with a null url; the
            // catch covers strings that URLUtil accepts but java.net.URL rejects.
            url = URLUtil.isValidUrl(info.xmlOrUrl) ? new URL(info.xmlOrUrl) : null;
        } catch (MalformedURLException e) {
            url = null;
        }
        vastCacheManager.onVastProcessingError(info.providerId, vastError, httpResponseCode, url, info.campaignId, info.serveId);
        FuseLog.w(TAG, "Vast parsing error: " + vastError + " " + info);
    }
}
