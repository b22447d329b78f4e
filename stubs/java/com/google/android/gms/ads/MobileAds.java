// Stand-in for the mobile ads SDK (not served by any registry): only the members the app calls.
// No ad is ever fetched or shown.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Ignores both arguments, unlike the SDK.
     */
    public static void initialize(Context context, String appId) {
    }
}
