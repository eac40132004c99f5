package com.ixlanor.base;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

/**
 * Hosts the Unity player: makes it as a UnityPlayerNew, shows it, and hands it the activity's
 * resume, pause, window focus and destroy.
 */
public abstract class CustomBaseActivity extends Activity implements IUnityPlayerLifecycleEvents {

    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is passed twice: once as the player's context and once as the listener for
        // its lifecycle events.
        mUnityPlayer = new UnityPlayerNew(this, this);
        setContentView(mUnityPlayer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    protected void onDestroy() {
        // The player is destroyed before super.onDestroy, while the activity it was built on still
        // exists. This is the reverse of the order in onCreate.
        mUnityPlayer.destroy();
        super.onDestroy();
    }
}
