// Stand-in for the Google Mobile Ads SDK's ad request: carries nothing, since no ad is loaded.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
