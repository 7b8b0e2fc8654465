/*
 * Stand-in for the Cocos2d-x engine's helper: it only holds the running game activity, which
 * Cocos2dxActivity hands over in onCreate. Not the engine's code.
 */
package org.cocos2dx.lib;

import android.app.Activity;

/** Holds the running game activity for code that has no activity of its own. */
public final class Cocos2dxHelper {
    /** Volatile because worker threads read it, e.g. to find the files directory. */
    private static volatile Activity activity;

    private Cocos2dxHelper() {}

    static void init(Activity running) {
        activity = running;
    }

    /** The activity last created, or null before any. */
    public static Activity getActivity() {
        return activity;
    }
}
