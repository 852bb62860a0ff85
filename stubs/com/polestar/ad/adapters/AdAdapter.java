// Stand-in for the ad SDK's (com.polestar.ad) loaded ad. Ad networks are not rebuilt: this is one
// blank placeholder ad whose view is the binder's layout as it is, and show() shows nothing.
package com.polestar.ad.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.polestar.ad.AdViewBinder;

public class AdAdapter {
    boolean used;

    AdAdapter() {
    }

    public String getAdType() {
        return "placeholder";
    }

    /** The network's own ad object; the placeholder has none. */
    public Object getAdObject() {
        return null;
    }

    public View getAdView(Context context, AdViewBinder binder) {
        if (binder == null) {
            return new View(context);
        }
        return LayoutInflater.from(context).inflate(binder.layoutId, null);
    }

    public void show() {
    }

    public void setShowSlot(String slot) {
    }

    /** Once used, the ad is no longer the slot's cached ad. */
    public void markUsed() {
        used = true;
    }
}
