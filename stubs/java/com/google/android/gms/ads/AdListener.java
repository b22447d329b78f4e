// Stand-in for the mobile ads SDK's listener: no ad is shown, so onAdClosed is never called.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
