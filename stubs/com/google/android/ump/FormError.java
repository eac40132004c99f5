// Stand-in for Google's User Messaging Platform (consent services are not part of this build).
package com.google.android.ump;

public abstract class FormError {
    public abstract int getErrorCode();

    public abstract String getMessage();
}
