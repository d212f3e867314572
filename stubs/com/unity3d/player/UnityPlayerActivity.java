/*
 * Stand-in for the game's Unity activity (the engine is not rebuilt): creates a UnityPlayer and
 * shows its frame layout as the content, as the game's own activity does.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity implements IUnityPlayerSupport {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer.getFrameLayout());
    }

    @Override
    public UnityPlayer getUnityPlayerConnection() {
        return mUnityPlayer;
    }
}
