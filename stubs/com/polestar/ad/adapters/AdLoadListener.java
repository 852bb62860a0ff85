// Stand-in for the ad SDK's (com.polestar.ad) load listener. The stand-in only ever calls
// onAdLoaded: it never fails, and never reports a reward.
package com.polestar.ad.adapters;

import java.util.List;

public interface AdLoadListener {
    void onAdLoaded(AdAdapter ad);

    void onAdListLoaded(List<AdAdapter> ads);

    void onAdClicked(AdAdapter ad);

    void onAdClosed(AdAdapter ad);

    void onError(String error);

    default void onAdShown(AdAdapter ad) {
    }

    default void onRewarded(AdAdapter ad) {
    }
}
