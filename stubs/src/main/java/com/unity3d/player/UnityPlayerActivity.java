package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity player's activity: the engine is not part of this build, so this is a
 * plain activity that deep links can start.
 */
public class UnityPlayerActivity extends Activity {
}
