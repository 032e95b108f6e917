// Stand-in for Unity, the engine that loads this plug-in: only the field the plug-in reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** The activity Unity runs in; NativeDownloads and SecureCredentials read it by reflection. */
    public static Activity currentActivity;
}
