// Stand-in for the Google Mobile Ads SDK (ad services are not part of this build): initialising
// it completes at once, with no ad network behind it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.i("Ads", "MobileAds initialized");
        // Calls back at once, not asynchronously.
        listener.onInitializationComplete(new InitializationStatus() {});
    }
}
