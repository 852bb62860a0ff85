// Stand-in for Google Mobile Ads' AdSize (com.google.android.gms:play-services-ads), which the ad
// SDK stand-in takes with a slot's size: a width and height in dp, nothing more.
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * No getWidth or getHeight here, unlike Google's AdSize.
     */
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
