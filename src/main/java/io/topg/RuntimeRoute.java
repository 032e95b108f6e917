/*
 * initialize must run before origin and namespace reflect the launch; until then they give the
 * production values. The choice comes from a boolean intent extra, and later initialize calls
 * change nothing.
 */
package io.topg;

import android.app.Activity;
import android.util.Log;

import java.io.File;

/**
 * Chooses once per process between the local and the production origin,
 * and scopes files and preferences to the chosen namespace.
 */
public final class RuntimeRoute {
    public static final String LOCAL_EXTRA = "io.topg.local";
    private static boolean initialized;
    private static boolean local;

    private RuntimeRoute() {}

    public static synchronized void initialize(Activity activity) {
        if (initialized) return;
        local = activity.getIntent() != null
                && activity.getIntent().getBooleanExtra(LOCAL_EXTRA, false);
        initialized = true;
        Log.i("TOPG_ROUTE", "mode=" + namespace() + " origin=" + origin()
                + " cache=topg-runtime-v1/" + namespace());
    }

    public static String origin() {
        return local ? "http://127.0.0.1:18084" : "https://games.example";
    }

    public static String namespace() {
        return local ? "local" : "production";
    }

    public static File scopedFiles(File root) {
        if (root == null) return null;
        File scoped = new File(root, "topg-runtime-v1/" + namespace());
        // isDirectory is checked again after a failed mkdirs, so a directory that another thread
        // or process created in between still counts as success.
        if (!scoped.isDirectory() && !scoped.mkdirs() && !scoped.isDirectory())
            throw new IllegalStateException("TOPG runtime directory unavailable");
        return scoped;
    }

    public static String scopedPreference(String name) {
        return "topg-runtime-v1." + namespace() + "." + name;
    }
}
