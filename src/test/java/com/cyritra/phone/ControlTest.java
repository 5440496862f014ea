/*
 * Connects in the constructor, so every test starts with a live session. The tests check that
 * commands and the two Click events reach the PC once and in order, that Orbit sends the tilt
 * Motion gives for a turn, and that Aim with Cursor makes the ack line show a moving cursor and a
 * placement count.
 */
package com.cyritra.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Commands, motion modes and the PC's feedback, through MainActivity against the stand-in PC. */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    private final PcStandIn pc = new PcStandIn(Proto.PORT, "ABCD2345").start();
    private final MainActivity a = App.launch().get();

    public ControlTest() throws Exception {
        App.connect(a, pc, "ABCD2345");
    }

    @After public void close() {
        a.link.stop();
        pc.close();
    }

    @Test public void commandReachesPcOnceAndClickGivesDownThenUp() throws Exception {
        // Undo is a plain click, while Click sends down on ACTION_DOWN and up on ACTION_UP.
        App.tap(a, "Undo");
        View click = App.view(a, "Click");
        click.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        click.dispatchTouchEvent(MotionEvent.obtain(0, 90, MotionEvent.ACTION_UP, 1, 1, 0));
        App.until("three events", () -> pc.events().size() == 3);
        // Waits a little longer so that any duplicate event would show up in the list.
        Thread.sleep(300);
        assertEquals(Arrays.asList("Undo", "Click down", "Click up"), pc.events());
    }

    @Test public void orbitSendsTheTiltOfTheTurn() throws Exception {
        App.tap(a, "Orbit");
        // A quarter turn about x.
        float[] turn = Motion.axisAngle(1, 0, 0, (float) (Math.PI / 2));
        App.turn(a, turn);
        // The reference is the identity, because q was still the identity when Orbit captured it.
        float[] want = Motion.tilt(new float[] {1, 0, 0, 0}, turn);
        // Waits until both the flags and the tilt have reached the PC.
        App.until("the tilt at the PC", () -> pc.flags == Proto.F_TILT_ORBIT && Math.abs(pc.tilt[0] - want[0]) < 1e-4);
        assertArrayEquals(want, pc.tilt, 1e-4f);
    }

    @Test public void cursorLineMovesWithAimAndPlaceCounts() throws Exception {
        App.tap(a, "Aim");
        App.tap(a, "Cursor");
        // The ack line shows a cursor and lists the active flags.
        App.until("a cursor", () -> App.shows(a.ack, "Cursor ") && App.shows(a.ack, "Active  Aim  Cursor"));
        String before = a.ack.getText().toString();
        App.turn(a, Motion.axisAngle(0, 0, 1, 0.5f));
        App.until("the cursor to move", () -> !a.ack.getText().toString().equals(before));
        // The first 30 characters hold the cursor coordinates.
        assertNotEquals(before.substring(0, 30), a.ack.getText().toString().substring(0, 30));
        App.tap(a, "Place");
        // The first placement reports a distance from the last of 0 and a count of 1.
        App.until("one placed", () -> App.shows(a.ack, "From last 0.000  Placed 1"));
    }
}
