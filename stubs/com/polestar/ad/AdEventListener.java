// Stand-in for the ad SDK's (com.polestar.ad) event listener, which the app sets on AdTracker to
// log ad events.
package com.polestar.ad;

public interface AdEventListener {
    void onAdEvent(String slot, String event);

    void onAdClick(String slot, String source, String id);

    void onAdChance(String slot);

    void onAdImpression(String slot, String source, String id);
}
