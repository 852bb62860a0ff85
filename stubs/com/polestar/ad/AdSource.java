// Stand-in for the ad SDK's (com.polestar.ad) ad source: one network name and its placement id,
// as RemoteConfig.getAdSources builds them from "source:id;source:id".
package com.polestar.ad;

public class AdSource {
    public final String source;
    public final String id;

    public AdSource(String source, String id) {
        this.source = source;
        this.id = id;
    }
}
