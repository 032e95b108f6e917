// Stand-in for Unity's player activity: a plain activity that publishes itself as Unity does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        UnityPlayer.currentActivity = this;
    }
}
