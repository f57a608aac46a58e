// Stand-in for Google's ads SDK (not served by any registry here; ad services are not rebuilt).
// A request carries nothing: no ad is ever fetched.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
