// Stand-in for Firebase Analytics (Firebase is not part of this build): it keeps the consent
// that the app sets, one instance per process, and logs each change.
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

import java.util.EnumMap;
import java.util.Map;

public class FirebaseAnalytics {
    public enum ConsentType { AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

    public enum ConsentStatus { GRANTED, DENIED }

    private static FirebaseAnalytics instance;

    private final Map<ConsentType, ConsentStatus> consent = new EnumMap<>(ConsentType.class);

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setConsent(Map<ConsentType, ConsentStatus> consentSettings) {
        // Kept only in memory for this process.
        consent.putAll(consentSettings);
        Log.i("FA", "consent " + consent);
    }
}
