/*
 * Initialises AndroidApi with the Unity player's current activity and its class when no message
 * handler exists yet, then finishes itself as soon as it starts.
 */
package com.ixlanor.base;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class InitAndroidApiActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null handlerMsg is what marks AndroidApi as not yet initialised.
        if(AndroidApi.handlerMsg == null)
        {
            AndroidApi.IniAndroidApi(UnityPlayer.currentActivity,
                    UnityPlayer.currentActivity.getClass());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        finish();
    }
}
