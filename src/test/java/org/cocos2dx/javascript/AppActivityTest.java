/*
 * The start job and the rotation unlock, through AppActivity as Robolectric launches it: the
 * engine stand-in's helper, the splash over the content and its pause and resume, and the
 * orientation listener that the activity feeds to NativeRotationPolicy.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Runs under Robolectric, whose paused main looper lets a test move SystemClock.uptimeMillis by
 * hand with idleFor; each test builds and starts its own AppActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startHandsTheActivityToTheEngineAndCoversItWithTheSplash() {
        // setup() takes the activity through create, start and resume, so
        // NativeCompanySplash.resume has already run by the time the asserts read the splash.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();
        // Cocos2dxActivity's onCreate is expected to register this activity with Cocos2dxHelper,
        // checked here by identity rather than equality.
        assertSame(activity, Cocos2dxHelper.getActivity());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // NativeCompanySplash.install is expected to add the splash last, over the game's views,
        // so it is read as the content frame's last child.
        WebView splash = (WebView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, splash.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, splash.getLayoutParams().height);
        assertEquals("https://appassets.androidplatform.net/novaplay/index.html", shadowOf(splash).getLastLoadedUrl());
        assertTrue(shadowOf(splash).wasOnResumeCalled());
        // Pausing through the controller runs AppActivity.onPause, which forwards to
        // NativeCompanySplash.pause before the engine's own pause.
        controller.pause();
        assertTrue(shadowOf(splash).wasOnPauseCalled());
    }

    @Test
    public void rotationUnlocksOnlyAfterAnotherQuarterTurnIsHeld300Ms() {
        // The activity is built but not set up yet, so the accelerometer can be added before
        // onResume enables the listener. OrientationEventListener only registers when a sensor
        // exists, so adding it later would leave nothing listening.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class);
        SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        AppActivity activity = controller.setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());

        // 0 becomes the first orientation, and 90 then starts a candidate quarter turn at the
        // current uptime.
        tilt(sensors, accelerometer, 0);
        tilt(sensors, accelerometer, 90);
        // 299 ms later, 91 still rounds to 90, so the candidate stands but has been held only 299
        // of the 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
        tilt(sensors, accelerometer, 91);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        // One more millisecond makes 300 ms held, so 92, which also rounds to 90, unlocks. The
        // listener then clears the lock and calls disable().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        tilt(sensors, accelerometer, 92);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // disable() unregisters the listener from the SensorManager, so after the unlock the
        // shadow holds no listeners.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    /**
     * Sends gravity as the accelerometer reads it with the device turned by degrees, so that
     * OrientationEventListener reports those degrees: 0 is (0, g, 0) and 90 is (-g, 0, 0).
     */
    private static void tilt(SensorManager sensors, Sensor accelerometer, int degrees) {
        // Example: at 90 degrees sin is 1 and cos is 0, so gravity is (-9.81, 0, 0). At 91, x
        // stays near -9.81 and y is about -0.17.
        double radians = Math.toRadians(degrees);
        float[] gravity = {(float) (-9.81 * Math.sin(radians)), (float) (9.81 * Math.cos(radians)), 0};
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build());
    }
}
