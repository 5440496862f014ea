/*
 * Runs connection handling against PcStandIn through the activity's own views. It covers
 * connecting with a pairing code, a rejected code and an unresolvable name, Disconnect and pause,
 * resume, and Find. Each test launches a fresh activity and a fresh PC, and afterwards stops the
 * link and closes the PC so the port is free again.
 */
package com.cyritra.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Pairing by code, finding PCs, the touch pad, Disconnect and pause, against the stand-in PC. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private final PcStandIn pc = new PcStandIn(Proto.PORT, "ABCD2345").start();
    private final ActivityController<MainActivity> app = App.launch();
    private final MainActivity a = app.get();

    public ConnectTest() throws Exception {
    }

    @After public void close() {
        a.link.stop();
        pc.close();
    }

    @Test public void goodCodeConnectsAndPadTouchReachesPc() throws Exception {
        // The code typed in lower case with a dash still connects.
        App.connect(a, pc, "abcd-2345");
        dragReachesPc();
    }

    /** A 60 px drag on the pad, and a wait for the PC to have it. */
    private void dragReachesPc() throws InterruptedException {
        View pad = App.find(a.getWindow().getDecorView(), v -> v instanceof PadView);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 50, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 50, 0));
        // The pad sends a drag as a fraction of its width: 60 px over the pad width.
        App.until("the drag at the PC", () -> pc.touch[0] == 60f / pad.getWidth());
    }

    @Test public void rejectedCodeOrUnresolvableNameShowsLinksMessageAndSendsNothing() throws Exception {
        a.address.setText("127.0.0.1");
        // This code is refused with Link's message before anything is sent.
        a.code.setText("ABCU2345");
        App.tap(a, "Connect");
        assertTrue(App.shows(a.status, "The pairing code is 8 letters and digits"));
        // Waits long enough for a late packet to show up.
        Thread.sleep(800);
        assertEquals(0, pc.packets);
        a.address.setText("my pc"); // the resolver turns it down itself, asking no name server
        a.code.setText("ABCD2345");
        App.tap(a, "Connect");
        App.until("no answer", () -> App.shows(a.status, "No answer."));
        assertEquals(0, pc.packets);
    }

    @Test public void disconnectAndPauseSayByeAndResumeSaysHello() throws Exception {
        App.connect(a, pc, "ABCD2345");
        App.tap(a, "Disconnect");
        App.until("BYE", () -> pc.byes == 1);
        assertEquals("Not connected", a.status.getText().toString());
        App.connect(a, pc, "ABCD2345");
        Thread.sleep(800); // a session older than the 700 ms between HELLOs
        // the stand-in prints each message it decodes: after the pause's BYE it hears nothing more
        PrintStream out = System.out;
        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        System.setOut(new PrintStream(heard, true));
        try {
            // onPause stops the link, and stopping the link sends BYE.
            app.pause();
            App.until("the pause's BYE", () -> pc.byes == 2);
            Thread.sleep(200);
            // After the pause's BYE, nothing else was decoded, so no HELLO was sent while paused.
            assertEquals("BYE", heard.toString().trim());
            app.resume();
            // onResume restarts the link, and it greets the PC again.
            App.until("HELLO on resume", () -> heard.toString().contains("HELLO"));
        } finally {
            System.setOut(out);
        }
        dragReachesPc(); // the resumed session carries the pad
    }

    @Test public void findListsPcAndItsEntryFillsAddressAndPort() throws Exception {
        // Find works with the port field empty, and its entry fills the port back in.
        a.port.setText("");
        App.tap(a, "Find");
        App.until("the PC in the list", () -> a.found.getChildCount() == 1);
        TextView entry = (TextView) a.found.getChildAt(0);
        // The format is the name, two spaces, then host:port.
        assertEquals(PcStandIn.NAME + "  127.0.0.1:" + Proto.PORT, entry.getText().toString());
        entry.performClick();
        assertEquals("127.0.0.1", a.address.getText().toString());
        assertEquals(String.valueOf(Proto.PORT), a.port.getText().toString());
        a.code.setText("ABCD2345");
        App.tap(a, "Connect");
        App.until("Connected", () -> App.shows(a.status, "Connected to " + PcStandIn.NAME));
    }
}
