// Stand-in for Google Play services' advertising id client (ad services are not part of this
// build): it answers with one random id, made once per run.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final String ID = UUID.randomUUID().toString();

    public static Info getAdvertisingIdInfo(Context context) {
        // Returns at once; the real call blocks.
        return new Info();
    }

    public static class Info {
        public String getId() {
            return ID;
        }
    }
}
