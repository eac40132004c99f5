/*
 * Unity player that skips the base class's phone-call listener on Android 12 (API 31) and later,
 * and registers it as usual on older versions.
 */
package com.ixlanor.base;

import android.content.Context;
import android.os.Build;

import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerNew extends UnityPlayer {

    public UnityPlayerNew(Context context, IUnityPlayerLifecycleEvents events) {
        super(context, events);
    }

    @Override
    protected void addPhoneCallListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return;
        }
        else {
            super.addPhoneCallListener();
        }
    }
}
