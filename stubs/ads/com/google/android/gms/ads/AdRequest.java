/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest, which is not served from Maven Central:
 * it carries no targeting and reaches no network. Only the members that the app calls.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            // Returns a request with no settings; this Builder has none of the real SDK's
            // targeting setters.
            return new AdRequest();
        }
    }
}
