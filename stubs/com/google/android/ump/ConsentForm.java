// Stand-in for Google's User Messaging Platform (consent services are not part of this build).
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
