/*
 * Runs the camera paths through Robolectric's shadow camera. Frames built with Qr go into
 * MainActivity's preview callback, and PcStandIn answers as the PC. The scan test checks that an
 * unrelated QR is passed over and a pairing QR connects and releases the camera. The AR tests draw
 * a marker as seen from a known camera pose, then check the eye the PC receives, the points the
 * overlay draws, and the report for a frame with no marker.
 */
package com.cyritra.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pairing by QR and AR, with Robolectric's camera as the device and the stand-in PC as the peer. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * Listens on the default port with the code ABCD2345; every test gets a new PC and a new
     * activity.
     */
    private final PcStandIn pc = new PcStandIn(Proto.PORT, "ABCD2345").start();
    private final MainActivity a = App.launch().get();

    public CameraTest() throws Exception {
        // Granted before any test taps Scan or AR, so cameraWanted opens the camera at once.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After public void close() {
        // Stops the link and closes the PC so that the next test can bind the same port.
        a.link.stop();
        pc.close();
    }

    @Test public void scanPassesOverOtherQrAndConnectsByPairingQr() throws Exception {
        App.tap(a, "Scan");
        // Kept in a local, because a.camera becomes null once the camera is released.
        Camera cam = a.camera;
        shadowOf(cam).invokePreviewCallback(Qr.draw(Qr.frame(), "HELLO", 1, Qr.upright(100, 80, 6)));
        // "HELLO" is not a pairing text, so scanning continues and the camera stays open.
        assertNotNull(a.camera);
        shadowOf(cam).invokePreviewCallback(Qr.draw(Qr.frame(), pc.pairing(), 1, Qr.upright(100, 80, 6)));
        // With AR off, reading the pairing releases the camera.
        assertTrue(shadowOf(cam).isReleased());
        assertNull(a.camera);
        assertEquals("ABCD2345", a.code.getText().toString());
        App.until("Connected", () -> App.shows(a.status, "Connected to " + PcStandIn.NAME));
    }

    /** AR on with a camera of 60 degrees across; the cloud comes in full. */
    private Camera arOn() throws Exception {
        App.connect(a, pc, "ABCD2345");
        App.tap(a, "AR");
        // Set before the first AR frame, because arFrame reads the angle only while focal is still
        // 0.
        a.camera.getParameters().set("horizontal-view-angle", "60");
        // The test below counts every point, so it waits for the whole cloud.
        App.until("the cloud", () -> a.link.arCloud() != null && a.link.arCloud().complete());
        return a.camera;
    }

    @Test public void markerFrameSendsTheCamerasCentreAndTheCloudIsDrawn() throws Exception {
        Camera cam = arOn();
        Proto.ArState st = a.link.arState();
        // the camera: centred at c in screen units, turned 8 degrees about y; t = -R c
        double[] c = {150, 120, -600};
        double sin = Math.sin(Math.toRadians(8)), cos = Math.cos(Math.toRadians(8));
        double[] r = {cos, 0, sin, 0, 1, 0, -sin, 0, cos};
        double[] t = {-(r[0] * c[0] + r[2] * c[2]), -c[1], -(r[6] * c[0] + r[8] * c[2])};
        // The same focal length the activity works out for a 640-wide frame at 60 degrees.
        double f = 320 / Math.tan(Math.toRadians(30));
        // screen -> image is K [r1 r2 t]; module -> screen is the marker's placement
        double[] screenToImage = {f * r[0] + 320 * r[6], f * r[1] + 320 * r[7], f * t[0] + 320 * t[2],
            f * r[3] + 240 * r[6], f * r[4] + 240 * r[7], f * t[1] + 240 * t[2], r[6], r[7], t[2]};
        double[] moduleToScreen = {st.mod[0], 0, st.mx[0], 0, st.mod[0], st.my[0], 0, 0, 1};
        // m takes module coordinates straight to image pixels.
        double[] m = ArTrack.mul(screenToImage, moduleToScreen);
        // its inverse, up to scale
        double[] toModule = {m[4] * m[8] - m[5] * m[7], m[2] * m[7] - m[1] * m[8], m[1] * m[5] - m[2] * m[4],
            m[5] * m[6] - m[3] * m[8], m[0] * m[8] - m[2] * m[6], m[2] * m[3] - m[0] * m[5],
            m[3] * m[7] - m[4] * m[6], m[1] * m[6] - m[0] * m[7], m[0] * m[4] - m[1] * m[3]};
        // The frame shows marker 0's id as text, drawn through toModule so its corners land where
        // the camera pose puts them.
        shadowOf(cam).invokePreviewCallback(Qr.draw(Qr.frame(), String.valueOf(st.id[0]), 2, toModule));
        App.until("the eye", () -> pc.eye != null);
        double miss = Math.hypot(pc.eye[0] - c[0], Math.hypot(pc.eye[1] - c[1], pc.eye[2] - c[2]));
        // 3% of |c| (about 628) allows roughly 19 screen units of error.
        assertTrue("eye off by " + miss, miss < 0.03 * Math.hypot(c[0], Math.hypot(c[1], c[2])));
        int[] drawn = {0};
        // The Canvas subclass counts circles without drawing; the bitmap size only sets the scale.
        a.overlay.draw(new Canvas(Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888)) {
            @Override public void drawCircle(float x, float y, float radius, Paint p) {
                drawn[0]++;
            }
        });
        // Every cloud point lies in front of this camera, so every one is drawn.
        assertEquals(PcStandIn.POINTS, drawn[0]);
    }

    @Test public void frameWithoutMarkerSendsEyeAsNotSeen() throws Exception {
        Camera cam = arOn();
        // A blank frame holds no marker, so no measurement exists and the eye is reported as not
        // seen.
        shadowOf(cam).invokePreviewCallback(Qr.frame());
        App.until("an eye report", () -> pc.eyes > 0);
        assertNull(pc.eye);
    }
}
