/*
 * Stand-in for the ad service's AdRequest, which is not served as a package: it carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
    
    public static class Builder {
        
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
