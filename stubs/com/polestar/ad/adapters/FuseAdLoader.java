// Stand-in for the ad SDK's (com.polestar.ad) per-slot ad loader. There is no network: a load or
// preload is answered at once from memory with one blank placeholder ad, cached for the slot until
// it is marked used.
package com.polestar.ad.adapters;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.polestar.ad.AdLoadConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FuseAdLoader {
    public static final int DEFAULT_LOAD_MODE = 0;
    /** Ad types that draw their own view, so they take no binder. */
    public static final Set<String> SELF_RENDERED_TYPES = new HashSet<>(Arrays.asList("adm_banner", "fb_banner"));

    private static final Map<String, FuseAdLoader> loaders = new HashMap<>();

    private AdAdapter cachedAd;

    private FuseAdLoader() {
    }

    public static synchronized FuseAdLoader get(String slot, Context context) {
        FuseAdLoader loader = loaders.get(slot);
        if (loader == null) {
            loader = new FuseAdLoader();
            loaders.put(slot, loader);
        }
        return loader;
    }

    public FuseAdLoader setAdSize(AdSize size) {
        return this;
    }

    public boolean hasValidCache() {
        return cachedAd != null && !cachedAd.used;
    }

    public AdAdapter getCachedAd() {
        return hasValidCache() ? cachedAd : null;
    }

    public AdAdapter getFallbackAd() {
        return null;
    }

    public void preloadAd(Context context) {
        load(null);
    }

    public void preloadAd(Context context, int count, long timeoutMs, AdLoadListener listener) {
        load(listener);
    }

    public void loadAd(Context context, AdLoadConfig config, AdLoadListener listener) {
        load(listener);
    }

    private void load(AdLoadListener listener) {
        if (!hasValidCache()) {
            cachedAd = new AdAdapter();
        }
        if (listener != null) {
            listener.onAdLoaded(cachedAd);
        }
    }
}
