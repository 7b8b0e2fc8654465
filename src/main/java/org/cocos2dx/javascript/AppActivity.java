/*
 * The launcher activity. It installs the company splash over the game, keeps the orientation it
 * started in until NativeRotationPolicy sees the device settle at another quarter turn, and
 * forwards its lifecycle to the splash.
 */
package org.cocos2dx.javascript;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.OrientationEventListener;

import org.cocos2dx.lib.Cocos2dxActivity;

/** Starts the game and joins the splash and the rotation unlock to the activity's lifecycle. */
public class AppActivity extends Cocos2dxActivity {
    private final NativeRotationPolicy rotation = new NativeRotationPolicy();
    private OrientationEventListener orientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeCompanySplash.install(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        orientation = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int degrees) {
                // Once the policy unlocks, the lock is cleared and the listener stops for good.
                if (rotation.observe(degrees, SystemClock.uptimeMillis())) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    disable();
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        NativeCompanySplash.resume();
        // Listens only while the lock stands, so a resume after the unlock starts nothing.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LOCKED) orientation.enable();
    }

    @Override
    protected void onPause() {
        NativeCompanySplash.pause();
        orientation.disable();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        NativeCompanySplash.destroy(this);
        super.onDestroy();
    }
}
