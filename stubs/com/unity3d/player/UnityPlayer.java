/*
 * Stand-in for Unity's player (the engine is not rebuilt). It holds the frame layout that the
 * game view would fill, and UnitySendMessage logs what the game's object would receive, under the
 * tag "Unity", so a run or a test can read it.
 */
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer {
    private final FrameLayout frameLayout;

    public UnityPlayer(Context context) {
        frameLayout = new FrameLayout(context);
    }

    public FrameLayout getFrameLayout() {
        return frameLayout;
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
