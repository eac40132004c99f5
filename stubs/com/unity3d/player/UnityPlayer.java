// Stand-in for Unity's player view (the Unity engine is not part of this build): it keeps the
// current activity, logs the lifecycle calls it is handed, and prints what Unity's scripts would
// receive through UnitySendMessage.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    private final IUnityPlayerLifecycleEvents events;

    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents events) {
        super(context);
        this.events = events;
        currentActivity = (Activity) context;
        addPhoneCallListener();
    }

    protected void addPhoneCallListener() {
        Log.i("Unity", "phone call listener added");
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only printed; no scene receives it.
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
    }

    public void resume() {
        Log.i("Unity", "player resume");
    }

    public void pause() {
        Log.i("Unity", "player pause");
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i("Unity", "player focus " + hasFocus);
    }

    public void destroy() {
        Log.i("Unity", "player destroy");
    }

    public void quit() {
        Log.i("Unity", "player quit");
        // Only the callback runs; nothing shuts down.
        events.onUnityPlayerQuitted();
    }
}
