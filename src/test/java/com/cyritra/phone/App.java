/*
 * Gives the tests a way to launch MainActivity through the package's launch intent, find and tap
 * its views by their text, connect it to a PcStandIn, and send it rotation events. Link callbacks
 * reach the activity only as runnables posted to the main looper, which Robolectric runs only when
 * idled. Tests therefore wait with until rather than plain sleeps.
 */
package com.cyritra.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Test helper: MainActivity as the manifest launches it, driven on its UI thread. */
final class App {
    private App() {}

    static ActivityController<MainActivity> launch() {
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.cyritra.phone");
        // Checks that the launch intent really starts MainActivity before building it.
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        // setup runs create, start and resume, so the link has started and the sensors are
        // registered.
        return Robolectric.buildActivity(MainActivity.class, start).setup();
    }

    /** Runs the UI thread's queue until c holds, for up to 8 s. */
    static void until(String what, BooleanSupplier c) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            // Runs every posted runnable, including the Link callbacks that runOnUiThread queued.
            shadowOf(Looper.getMainLooper()).idle();
            if (c.getAsBoolean()) {
                return;
            }
            // Gives the link and PC threads time to make progress between checks.
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    static View find(View v, Predicate<View> p) {
        if (p.test(v)) {
            return v;
        }
        // Depth-first in child order; the first match wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    static View view(MainActivity a, String text) {
        // The text must match exactly, so a TextView whose text only contains the label does not
        // count.
        return find(a.getWindow().getDecorView(), v -> v instanceof TextView
            && text.contentEquals(((TextView) v).getText()));
    }

    static void tap(MainActivity a, String text) {
        view(a, text).performClick();
    }

    static boolean shows(TextView v, String text) {
        return v.getText().toString().contains(text);
    }

    /** Types the stand-in's address, port and this code, presses Connect, and waits for the session. */
    static void connect(MainActivity a, PcStandIn pc, String code) throws InterruptedException {
        // Loopback, where the PcStandIn is listening.
        a.address.setText("127.0.0.1");
        a.port.setText(String.valueOf(pc.port));
        a.code.setText(code);
        tap(a, "Connect");
        until("Connected", () -> shows(a.status, "Connected to " + PcStandIn.NAME));
    }

    /** A TYPE_ROTATION_VECTOR event for the rotation q = (w, x, y, z). */
    static void turn(MainActivity a, float[] q) {
        SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        // Android gives the rotation vector as (x, y, z, w), so w moves from the front to the end.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
            .setValues(new float[] {q[1], q[2], q[3], q[0]}).setTimestamp(1).build());
    }
}
