/*
 * Stand-in for the ad service's MobileAds, which is not served as a package: it does nothing and
 * uses no network.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    
    public static void initialize(Context context, String applicationId) {
    }
}
