// Stand-in for the ad SDK's (com.polestar.ad) slot tracker: a chance to show a slot's ad is
// reported to the event listener.
package com.polestar.ad;

public final class AdTracker {
    private static AdEventListener eventListener;

    private AdTracker() {
    }

    public static void setEventListener(AdEventListener listener) {
        eventListener = listener;
    }

    public static void trackSlot(String slot) {
        if (eventListener != null) {
            eventListener.onAdChance(slot);
        }
    }
}
