/*
 * Drives MainActivity by hand for a live session. Launching and tapping go through App, and the
 * fields take system properties or their defaults. A polling loop reports each change of the
 * status text until the time is up.
 */
package com.cyritra.phone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command, not a test (its name keeps it out of the test run): launches MainActivity as the manifest does
 * in its host here, Robolectric, types the PC's address, port and code, presses Connect, prints the status line each
 * time it changes for the seconds given, then pauses the activity.
 *
 * mvn -q test -Dtest=RunApp -Dapp.host=127.0.0.1 -Dapp.port=47820 -Dapp.code=ABCD2345 -Dapp.seconds=5
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test public void run() throws Exception {
        ActivityController<MainActivity> app = App.launch();
        MainActivity a = app.get();
        a.address.setText(System.getProperty("app.host", "127.0.0.1"));
        a.port.setText(System.getProperty("app.port", String.valueOf(Proto.PORT)));
        a.code.setText(System.getProperty("app.code", ""));
        App.tap(a, "Connect");
        String shown = "";
        // app.seconds defaults to 5, the port to Proto.PORT and the code to empty.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("app.seconds", 5);
        while (System.currentTimeMillis() < end) {
            // Idling runs what has been posted to the main looper so far, so status text set there
            // appears before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            // contentEquals compares the CharSequence directly, so a String is built only when the
            // text has changed.
            if (!shown.contentEquals(a.status.getText())) {
                shown = a.status.getText().toString();
                System.out.println("Status: " + shown);
            }
            Thread.sleep(20);
        }
        app.pause();
    }
}
