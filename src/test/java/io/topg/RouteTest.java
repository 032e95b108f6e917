/*
 * Checks the route that the first local-mode activity picks. It expects the loopback origin,
 * namespace "local", files under topg-runtime-v1/local (created as a directory) and preferences
 * prefixed topg-runtime-v1.local. A later initialize with an activity lacking the local extra must
 * leave the namespace and origin unchanged.
 */
package io.topg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {
    @Test
    public void firstActivityPicksLocalOriginAndScopesFilesAndPreferences() throws Exception {
        Activity activity = Host.activity();
        assertEquals("http://127.0.0.1:18084", RuntimeRoute.origin());
        assertEquals("local", RuntimeRoute.namespace());
        File root = activity.getFilesDir();
        assertEquals(new File(root, "topg-runtime-v1/local"), RuntimeRoute.scopedFiles(root));
        assertTrue(new File(root, "topg-runtime-v1/local").isDirectory());
        assertEquals("topg-runtime-v1.local.x", RuntimeRoute.scopedPreference("x"));

        RuntimeRoute.initialize(Robolectric.buildActivity(UnityPlayerActivity.class).setup().get());
        assertEquals("local", RuntimeRoute.namespace());
        assertEquals("http://127.0.0.1:18084", RuntimeRoute.origin());
    }
}
