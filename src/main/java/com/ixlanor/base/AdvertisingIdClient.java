package com.ixlanor.base;

import android.content.Context;

/**
 * Reads the Google advertising id. The lookup can block, so it must not run on the main thread.
 */
public class AdvertisingIdClient {

    /**
     * Any failure of the lookup reaches the caller as an exception; nothing here catches it.
     */
    public static String getGoogleAdId(Context context) throws Exception {
        return com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
    }
}
