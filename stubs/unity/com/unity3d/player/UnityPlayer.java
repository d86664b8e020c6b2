// Stand-in for Unity's player, the host program that loads this plug-in: it holds only the member
// that the plug-in reads. The game's Unity player supplies the real class, so the build leaves this
// one out of the packaged jar.
package com.unity3d.player;

import android.app.Activity;

/**
 * Exposes the game's activity through one static field.
 */
public class UnityPlayer {

    /** The activity the game runs in, set by Unity's player before the plug-in is used. */
    public static Activity currentActivity;
}
