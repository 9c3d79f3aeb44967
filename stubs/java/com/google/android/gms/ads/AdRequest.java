package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdRequest. There is no ad network to send it to, so the
 * keywords and test devices are not kept.
 */
public class AdRequest {

    public static class Builder {
        public Builder addKeyword(String keyword) {
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
