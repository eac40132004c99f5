// Stand-in for Unity's player lifecycle callbacks (the Unity engine is not part of this build).
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
