// Stand-in for the ad SDK's (com.polestar.ad) mediation settings. The stand-in loads nothing from
// a network, so the keys and frequency are accepted and not used.
package com.polestar.ad;

public class MediationConfig {
    private MediationConfig() {
    }

    public static class Builder {
        public Builder setAppKey(String appKey) {
            return this;
        }

        public Builder setAdmobAppId(String admobAppId) {
            return this;
        }

        public Builder setFrequency(String frequency, int control) {
            return this;
        }

        public MediationConfig build() {
            return new MediationConfig();
        }
    }
}
