// Stand-in for the task SDK's (com.polestar.task) house ad, the object behind ads of type "pl".
// The stand-in serves no house ads, so marking one ignored has nothing to record.
package com.polestar.task.model.ads;

import android.content.Context;

public class HouseAd {
    public void markIgnored(Context context, String slot, long ms) {
    }
}
