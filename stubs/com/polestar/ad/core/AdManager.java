// Stand-in for the ad SDK's (com.polestar.ad) ad manager. Ad networks are not rebuilt: init sets
// nothing up, and the stand-in loaders do not ask the callback.
package com.polestar.ad.core;

import android.content.Context;

import com.polestar.ad.AdSource;
import com.polestar.ad.MediationConfig;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AdManager {
    public static boolean backFillEnabled;
    /** Sources whose ads cover the whole screen. */
    public static final Set<String> fullScreenAdSources = new HashSet<>(Arrays.asList("adm_interstitial", "fb_interstitial", "mp_interstitial"));

    private AdManager() {
    }

    public static void init(Callback callback, Context context, MediationConfig config) {
    }

    public interface Callback {
        boolean shouldShowAd(String slot);

        List<AdSource> getAds(String slot);
    }
}
