/*
 * Stand-in for Unity's IUnityPlayerSupport (the engine is not rebuilt): implemented by an activity
 * that hosts a UnityPlayer.
 */
package com.unity3d.player;

public interface IUnityPlayerSupport {
    UnityPlayer getUnityPlayerConnection();
}
