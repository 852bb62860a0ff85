// Stand-in for the ad SDK's (com.polestar.ad) native ad view binder. The placeholder ad has no
// title, icon or media to bind, so only the layout is kept: AdAdapter.getAdView inflates it as it is.
package com.polestar.ad;

public class AdViewBinder {
    public final int layoutId;

    private AdViewBinder(int layoutId) {
        this.layoutId = layoutId;
    }

    public static class Builder {
        private final int layoutId;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public Builder setTitleId(int id) {
            return this;
        }

        public Builder setSubtitleId(int id) {
            return this;
        }

        public Builder setCoverImageId(int id) {
            return this;
        }

        public Builder setIconImageId(int id) {
            return this;
        }

        public Builder setFbMediaViewId(int id) {
            return this;
        }

        public Builder setAdmMediaViewId(int id) {
            return this;
        }

        public Builder setCtaId(int id) {
            return this;
        }

        public Builder setChoicesImageId(int id) {
            return this;
        }

        public Builder setChoicesContainerId(int id) {
            return this;
        }

        public Builder setFlagId(int id) {
            return this;
        }

        public AdViewBinder build() {
            return new AdViewBinder(layoutId);
        }
    }
}
