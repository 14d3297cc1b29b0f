/*
 * Stand-in for Unity's engine host activity (com.unity3d.player.UnityPlayerActivity from the
 * Unity Android player, not on Maven Central). Here a plain Activity: the game itself is not part
 * of this tree, and the app only inherits the activity lifecycle from it.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * An empty body here, whereas Unity's activity creates a UnityPlayer view and drives it through
 * the activity lifecycle.
 */
public class UnityPlayerActivity extends Activity {
}
