package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player activity, so that the plug-in builds and runs without Unity. Unity
 * itself, its player and the game it runs, is not rebuilt: this is a plain Activity.
 */
public class UnityPlayerActivity extends Activity {
}
