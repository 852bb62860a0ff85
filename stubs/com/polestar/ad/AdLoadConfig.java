// Stand-in for the ad SDK's (com.polestar.ad) load options. The stand-in answers every load from
// memory, so these are accepted and not used.
package com.polestar.ad;

import java.util.Set;

public class AdLoadConfig {
    public int adCount;
    public long timeoutMs;
    public long timeoutOnce;
    public long cacheTimeMs;
    public int loadMode;
    public long burstSize;
    public long protectedDuration;
    public long backfillDuration;
    public Set<String> adSources;
}
