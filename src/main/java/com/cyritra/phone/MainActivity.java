/*
 * Builds the phone's control screen in code and connects it to a Link session. The connection
 * fields and buttons call Link directly, each command button sends one event, and each mode toggle
 * sets one flag bit. Once any flag is on, every rotation-vector event sends tilt and aim, measured
 * against a reference orientation captured when the flags went from none to some. The camera stays
 * open only while scanning for a pairing QR or while AR is on. Its preview frames either yield a
 * pairing and connect, or locate one of the PC's markers. That marker gives a camera pose, which
 * ArTrack smooths and the Overlay uses to draw the PC's point cloud.
 */
package com.cyritra.phone;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The app's screen. Builds its views in code and joins Link, PadView, Motion, QrDecoder and ArTrack.
 *
 * Link calls back on its own thread; every callback is handed to the UI thread. Sensor events and camera frames
 * arrive on the UI thread.
 */
public final class MainActivity extends Activity
        implements Link.Listener, SensorEventListener, Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * Parallel with COMMAND_EVENTS: label i sends event i, so both arrays must keep the same
     * length and order.
     */
    static final String[] COMMANDS = {"Frame", "Top", "Front", "Iso", "Ortho", "Esc", "Enter", "Undo", "Redo",
        "Place", "Surface", "Center", "Head rest"};
    static final int[] COMMAND_EVENTS = {Proto.EV_FRAME, Proto.EV_TOP, Proto.EV_FRONT, Proto.EV_ISO,
        Proto.EV_ORTHO, Proto.EV_ESC, Proto.EV_ENTER, Proto.EV_UNDO, Proto.EV_REDO, Proto.EV_PLACE,
        Proto.EV_SURFACE, Proto.EV_CENTER, Proto.EV_HEAD_REST};
    /**
     * Parallel with MODE_FLAGS: toggle i sets or clears bit i.
     */
    static final String[] MODES = {"Orbit", "Pan", "Aim", "Cursor", "On surface", "Look", "AR", "Head"};
    static final int[] MODE_FLAGS = {Proto.F_TILT_ORBIT, Proto.F_TILT_PAN, Proto.F_AIM, Proto.F_CURSOR,
        Proto.F_ON_SURFACE, Proto.F_LOOK, Proto.F_AR, Proto.F_HEAD};
    /**
     * Parallel with ACK_FLAGS: a set ack bit appends the label at the same index.
     */
    static final String[] ACKS = {"Active", "Aim", "No cloud", "Cursor"};
    static final int[] ACK_FLAGS = {Proto.ACK_ACTIVE, Proto.ACK_AIM, Proto.ACK_NOCLOUD, Proto.ACK_CURSOR};

    /**
     * Built during field initialisation with this activity as its listener; onResume starts it and
     * onPause stops it.
     */
    final Link link = new Link(this);
    final ArTrack track = new ArTrack();
    EditText address, port, code, name;
    TextView status, ack;
    LinearLayout found;
    SurfaceView preview;
    View overlay;
    Camera camera;
    private SensorManager sensors;
    /**
     * scanning stays true until a pairing QR is read, so it survives pause and a permission
     * prompt. surfaceReady records whether the preview surface exists, so a camera opened later
     * can attach to it at once.
     */
    private boolean scanning, surfaceReady;
    private int camW, camH;
    /**
     * Focal length in frame pixels; 0 means it has not yet been worked out for the open camera.
     */
    private double focal;
    /**
     * The latest predicted pose [R | t] that the Overlay draws from; null until ArTrack can give
     * one.
     */
    private double[] shown;
    // the newest rotation (w, x, y, z), when it came, the reference for motion, and the last gyro rates
    private final float[] q = {1, 0, 0, 0};
    private long qAt;
    /**
     * Null until a mode is first turned on; until then onSensorChanged sends no tilt or aim.
     */
    private float[] ref;
    private final float[] gyro = new float[3];

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        sensors = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        address = field("PC address", "");
        port = field("Port", String.valueOf(Proto.PORT));
        code = field("Pairing code", "");
        name = field("Phone name", Build.MODEL);
        root.addView(row(address, port));
        root.addView(row(code, name));
        // number(port) gives 0 for an empty or non-numeric port.
        root.addView(row(button("Connect", v -> link.connect(address.getText().toString(), number(port),
                code.getText().toString(), name.getText().toString())),
            button("Disconnect", v -> link.disconnect()),
            button("Find", v -> {
                // onFound only appends rows, so the list is cleared first or a second Find would
                // repeat entries.
                found.removeAllViews();
                link.discover();
            }),
            button("Scan", v -> {
                // Set before cameraWanted, so that if permission has to be asked,
                // onRequestPermissionsResult still knows the camera is wanted.
                scanning = true;
                cameraWanted();
            })));
        status = new TextView(this);
        root.addView(status);
        found = new LinearLayout(this);
        found.setOrientation(LinearLayout.VERTICAL);
        root.addView(found);

        Button click = button("Click", null);
        // A touch listener sends press and release as separate events; returning false leaves the
        // button's own pressed-state handling in place.
        click.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                link.event(Proto.EV_CLICK_DOWN);
            } else if (e.getActionMasked() == MotionEvent.ACTION_UP
                    || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                link.event(Proto.EV_CLICK_UP);
            }
            return false;
        });
        View[] commands = new View[COMMANDS.length + 1];
        commands[0] = click;
        for (int i = 0; i < COMMANDS.length; i++) {
            // Copied into a local so each lambda captures its own event.
            int ev = COMMAND_EVENTS[i];
            commands[i + 1] = button(COMMANDS[i], v -> link.event(ev));
        }
        root.addView(scroll(commands));
        View[] modes = new View[MODES.length];
        for (int i = 0; i < MODES.length; i++) {
            int bit = MODE_FLAGS[i];
            ToggleButton t = new ToggleButton(this);
            t.setText(MODES[i]);
            t.setTextOn(MODES[i]);
            t.setTextOff(MODES[i]);
            // Each toggle flips only its own bit and leaves the other modes as they are.
            t.setOnCheckedChangeListener((b, on) -> setMode(bit, on));
            modes[i] = t;
        }
        root.addView(scroll(modes));
        ack = new TextView(this);
        root.addView(ack);

        FrameLayout stage = new FrameLayout(this);
        // The pad, preview and overlay are stacked in that order, so the overlay draws over the
        // camera picture.
        stage.addView(new PadView(this, link::addTouch));
        preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        preview.setVisibility(View.GONE);
        stage.addView(preview);
        overlay = new Overlay(this);
        overlay.setVisibility(View.GONE);
        stage.addView(overlay);
        // A height of 0 with weight 1 gives the stage all the height left below the controls.
        root.addView(stage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private EditText field(String hint, String text) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setText(text);
        e.setSingleLine();
        return e;
    }

    private Button button(String label, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(label);
        b.setOnClickListener(l);
        return b;
    }

    private LinearLayout row(View... views) {
        LinearLayout r = new LinearLayout(this);
        for (View v : views) {
            // Width 0 with weight 1 gives every view in the row an equal share.
            r.addView(v, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        return r;
    }

    private View scroll(View... views) {
        LinearLayout r = new LinearLayout(this);
        for (View v : views) {
            r.addView(v);
        }
        HorizontalScrollView s = new HorizontalScrollView(this);
        s.addView(r);
        return s;
    }

    private static int number(EditText e) {
        try {
            return Integer.parseInt(e.getText().toString().trim());
        } catch (NumberFormatException ex) {
            return 0; // Link takes the default port
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Link and the sensors restart on every resume. The camera is reopened only if a scan or
        // AR was still wanted when onPause released it.
        link.start();
        sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
            SensorManager.SENSOR_DELAY_GAME);
        sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
            SensorManager.SENSOR_DELAY_GAME);
        if (scanning || arOn()) {
            cameraWanted();
        }
    }

    @Override protected void onPause() {
        super.onPause();
        // scanning and the link's flags are left as they are, so onResume can restore the same
        // state.
        link.stop();
        sensors.unregisterListener(this);
        stopCamera();
    }

    // ---- Link's callbacks, on the link thread ----

    @Override public void onStatus(int s, String detail) {
        // Only the text is shown; the status code s is not used.
        runOnUiThread(() -> status.setText(detail));
    }

    @Override public void onFound(String host, int pcPort, String pcName) {
        runOnUiThread(() -> {
            // Each reply adds one row. Tapping a row fills in the address and port but does not
            // connect.
            TextView entry = new TextView(this);
            entry.setText(pcName + "  " + host + ":" + pcPort);
            entry.setOnClickListener(v -> {
                address.setText(host);
                port.setText(String.valueOf(pcPort));
            });
            found.addView(entry);
        });
    }

    @Override public void onAck(Proto.Ack a) {
        // The text is built on the link thread and only setText is posted. Example: "Cursor 0.100
        // 0.200 0.300  From last 0.000  Placed 1  Active  Aim  Cursor".
        StringBuilder sb = new StringBuilder();
        if (a.hasCursor) {
            sb.append(String.format(Locale.US, "Cursor %.3f %.3f %.3f  ", a.x, a.y, a.z));
        }
        // A fromLast of exactly -1 leaves this part out.
        if (a.fromLast != -1) {
            sb.append(String.format(Locale.US, "From last %.3f  ", a.fromLast));
        }
        sb.append("Placed ").append(a.placed);
        for (int i = 0; i < ACKS.length; i++) {
            if ((a.flags & ACK_FLAGS[i]) != 0) {
                sb.append("  ").append(ACKS[i]);
            }
        }
        runOnUiThread(() -> ack.setText(sb));
    }

    // ---- motion ----

    private boolean arOn() {
        return (link.flags() & Proto.F_AR) != 0;
    }

    private void setMode(int bit, boolean on) {
        int old = link.flags();
        // Example: with F_TILT_ORBIT already on, turning on F_AIM gives both bits; turning it off
        // again clears only F_AIM.
        int f = on ? old | bit : old & ~bit;
        // The reference is taken only on the step from no flags to some. Later toggles keep the
        // same zero, and turning every mode off and then one on again re-zeroes it.
        if (old == 0 && f != 0) {
            ref = q.clone();
        }
        link.setFlags(f);
        // AR also shows the overlay and needs the camera. Turning AR off keeps the camera open
        // while a scan is still running.
        if (bit == Proto.F_AR) {
            overlay.setVisibility(on ? View.VISIBLE : View.GONE);
            if (on) {
                cameraWanted();
            } else if (!scanning) {
                stopCamera();
            }
        }
    }

    @Override public void onSensorChanged(SensorEvent e) {
        if (e.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            // Gyro rates are only stored; arFrame uses them for the blur check and for prediction.
            System.arraycopy(e.values, 0, gyro, 0, 3);
            return;
        }
        // Only two sensors are registered, so any other event is the rotation vector.
        SensorManager.getQuaternionFromVector(q, e.values);
        // arFrame uses this time to predict the rotation forward by the age of q.
        qAt = System.currentTimeMillis();
        int f = link.flags();
        // Tilt and aim are sent only while a mode is on and a reference exists.
        if (f != 0 && ref != null) {
            link.setTilt(Motion.tilt(ref, q));
            link.setAim((f & Proto.F_LOOK) != 0 ? Motion.look(ref, q, Motion.lookAxis(ref)) : Motion.aim(ref, q));
        }
    }

    @Override public void onAccuracyChanged(Sensor s, int accuracy) {
    }

    // ---- camera: pairing QR and AR ----

    private void cameraWanted() {
        // Repeat calls while the camera is open do nothing.
        if (camera != null) {
            return;
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Opening waits for onRequestPermissionsResult, which calls back here if the camera is
            // still wanted.
            requestPermissions(new String[] {Manifest.permission.CAMERA}, 1);
            return;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            status.setText("No camera: " + e.getMessage());
            return;
        }
        Camera.Parameters p = camera.getParameters();
        // 640 x 480 is chosen when supported; otherwise the camera's default stays, and the size
        // actually in use is read back below.
        for (Camera.Size s : p.getSupportedPreviewSizes()) {
            if (s.width == 640 && s.height == 480) {
                p.setPreviewSize(640, 480);
            }
        }
        camera.setParameters(p);
        Camera.Size size = camera.getParameters().getPreviewSize();
        camW = size.width;
        camH = size.height;
        focal = 0; // read from this camera's view angle at its first AR frame
        // Only the on-screen preview is turned; the frame data keeps the camera's own orientation,
        // so the Overlay swaps axes when drawing.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        preview.setVisibility(View.VISIBLE);
        // If the surface already exists, surfaceCreated will not fire again, so it is called
        // directly here to start the preview.
        if (surfaceReady) {
            surfaceCreated(preview.getHolder());
        }
    }

    private void stopCamera() {
        if (camera != null) {
            // The callback is removed before release, so no frame reaches a camera that is already
            // released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        preview.setVisibility(View.GONE);
    }

    @Override public void onRequestPermissionsResult(int request, String[] perms, int[] results) {
        // Only the first result is checked, and the camera is opened only if a scan or AR still
        // wants it.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED
                && (scanning || arOn())) {
            cameraWanted();
        }
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            try {
                // On failure the message goes to status and the camera stays open without a
                // preview.
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (Exception e) {
                status.setText("No camera: " + e.getMessage());
            }
        }
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    @Override public void onPreviewFrame(byte[] data, Camera cam) {
        if (scanning) {
            // rest = [code, port, host...]; anything else leaves scanning on
            String[] rest = QrDecoder.parsePairing(QrDecoder.decode(data, camW, camH, camW));
            if (rest != null) {
                scanning = false;
                // The fields are filled in from the code so the user can see what was read;
                // connectAny receives every host from index 2 onward.
                code.setText(rest[0]);
                port.setText(rest[1]);
                address.setText(rest[2]);
                link.connectAny(Arrays.copyOfRange(rest, 2, rest.length), Integer.parseInt(rest[1]), rest[0],
                    name.getText().toString());
                // The camera stays open for AR, and the same frame still goes on to arFrame below.
                if (!arOn()) {
                    stopCamera();
                }
            }
        }
        if (arOn()) {
            arFrame(data);
        }
    }

    private void arFrame(byte[] data) {
        long now = System.currentTimeMillis();
        if (focal == 0) {
            // Pinhole focal length from the horizontal view angle: a 640-wide frame at 60 degrees
            // gives 320 / tan 30 ≈ 554.3 px.
            focal = (camW / 2.0) / Math.tan(Math.toRadians(camera.getParameters().getHorizontalViewAngle()) / 2);
        }
        Proto.ArState st = link.arState();
        // Gyro magnitude in rad/s; frames taken while turning faster than ArTrack.BLUR_RAD_S are
        // not measured, but the pose is still predicted.
        double spin = Math.sqrt(gyro[0] * gyro[0] + gyro[1] * gyro[1] + gyro[2] * gyro[2]);
        if (st != null && spin < ArTrack.BLUR_RAD_S) {
            double[] pose = markerPose(QrDecoder.decodeAll(data, camW, camH, camW), st, focal, camW, camH);
            if (pose != null) {
                // Each measurement is stored with the rotation q current at that moment.
                track.measured(pose, q, now);
            }
        }
        // The rotation is predicted forward by the age of q in seconds, so the pose matches this
        // frame's time.
        shown = track.poseAt(ArTrack.predict(q, gyro, (now - qAt) / 1000.0));
        double[] eye = null;
        if (shown != null) {
            // the camera centre in screen units, -R^T t
            eye = new double[3];
            for (int i = 0; i < 3; i++) {
                // R is held row-major in shown[0..8] and t in shown[9..11], so shown[i],
                // shown[3+i] and shown[6+i] form column i of R.
                eye[i] = -(shown[i] * shown[9] + shown[3 + i] * shown[10] + shown[6 + i] * shown[11]);
            }
        }
        // The eye counts as seen only when a marker was measured within the last 1500 ms;
        // otherwise the flag is false, even when a predicted eye exists.
        link.setEye(track.has() && now - track.lastRead() < 1500, eye);
        // The overlay is redrawn on every AR frame so it follows the predicted pose.
        overlay.invalidate();
    }

    /**
     * Pose [R | t] (12 values) taking screen points into the camera frame, from the first mark that is one of the
     * PC's markers and has four anchors; null when there is none.
     */
    static double[] markerPose(List<QrDecoder.Mark> marks, Proto.ArState st, double f, int w, int h) {
        for (QrDecoder.Mark m : marks) {
            int k = 0;
            // Linear search for the marker whose id, written as decimal text, equals the decoded
            // text.
            while (k < st.nMarkers && !String.valueOf(st.id[k]).equals(m.text)) {
                k++;
            }
            // Sixteen values are four anchors of (module x, module y, image x, image y); marks
            // that are not the PC's or have fewer anchors are skipped.
            if (k == st.nMarkers || m.pts.length < 16) {
                continue;
            }
            double[][] screen = new double[4][];
            double[][] image = new double[4][];
            for (int i = 0; i < 4; i++) {
                // Module units to screen units: origin (mx, my) scaled by mod. Example: mx = 100,
                // mod = 5, module x = 3 gives 115.
                screen[i] = new double[] {
                    st.mx[k] + m.pts[4 * i] * st.mod[k], st.my[k] + m.pts[4 * i + 1] * st.mod[k]};
                image[i] = new double[] {m.pts[4 * i + 2], m.pts[4 * i + 3]};
            }
            // hm is the row-major 3 x 3 map from screen points to image pixels.
            double[] hm = QrDecoder.homography(screen, image);
            // K^-1 H = s [r1 r2 t], with K the pinhole of focal length f centred on the frame
            double[][] col = new double[3][];
            for (int c = 0; c < 3; c++) {
                // Applying K^-1 takes away the principal point (w/2, h/2) and divides by f; the
                // third row is left as it is.
                col[c] = new double[] {
                    (hm[c] - w / 2.0 * hm[6 + c]) / f, (hm[3 + c] - h / 2.0 * hm[6 + c]) / f, hm[6 + c]};
            }
            // the screen lies in front of the camera
            double s = (col[2][2] < 0 ? -2 : 2) / (Math.hypot(col[0][0], Math.hypot(col[0][1], col[0][2]))
                + Math.hypot(col[1][0], Math.hypot(col[1][1], col[1][2])));
            // Rows of R go in 3i to 3i+2 and t in 9..11. The third column of R is left at 0 here.
            double[] m12 = new double[12];
            for (int i = 0; i < 3; i++) {
                m12[3 * i] = s * col[0][i];
                m12[3 * i + 1] = s * col[1][i];
                m12[9 + i] = s * col[2][i];
            }
            // blend re-orthonormalises R and makes its third column
            return ArTrack.blend(m12, m12, 0, 0);
        }
        // Null when no mark in the frame is both a known marker and fully anchored.
        return null;
    }

    /** The PC's point cloud, drawn over the camera picture from the shown pose. */
    final class Overlay extends View {
        private final Paint dot = new Paint();

        Overlay(Context ctx) {
            super(ctx);
        }

        @Override protected void onDraw(Canvas c) {
            // Nothing is drawn until a pose, a cloud and the AR state all exist.
            double[] p = shown;
            Link.ArCloud cloud = link.arCloud();
            Proto.ArState st = link.arState();
            if (p == null || cloud == null || st == null) {
                return;
            }
            // the preview is shown turned 90 degrees clockwise, filling the view
            float sx = getWidth() / (float) camH, sy = getHeight() / (float) camW;
            float[] a = st.a;
            // Points come as xyz triples of shorts; an x of Short.MIN_VALUE marks an empty slot,
            // which is skipped.
            for (int o = 0; o + 2 < cloud.xyz.length; o += 3) {
                if (cloud.xyz[o] == Short.MIN_VALUE) {
                    continue;
                }
                double[] cam = new double[3];
                for (int i = 0; i < 3; i++) {
                    // st.a is a row-major 3 x 3 matrix followed by a translation in a[9..11],
                    // taking cloud units into screen units; p then takes that point into the
                    // camera frame.
                    double s = a[3 * i] * cloud.xyz[o] + a[3 * i + 1] * cloud.xyz[o + 1]
                        + a[3 * i + 2] * cloud.xyz[o + 2] + a[9 + i];
                    for (int r = 0; r < 3; r++) {
                        cam[r] += p[3 * r + i] * s;
                    }
                }
                for (int r = 0; r < 3; r++) {
                    cam[r] += p[9 + r];
                }
                // Points at or behind the camera plane would project wrongly, so they are skipped.
                if (cam[2] <= 0) {
                    continue;
                }
                // Pinhole projection into frame pixels, using the same centre (camW/2, camH/2) as
                // markerPose.
                double u = focal * cam[0] / cam[2] + camW / 2.0, v = focal * cam[1] / cam[2] + camH / 2.0;
                dot.setColor(Color.rgb(cloud.rgb[o] & 0xff, cloud.rgb[o + 1] & 0xff, cloud.rgb[o + 2] & 0xff));
                // Frame column u becomes screen y, and camH - v becomes screen x. Example: a 640 x
                // 480 frame in a 480 x 640 view gives sx = sy = 1, and the centre (320, 240) lands
                // at (240, 320).
                c.drawCircle((float) (camH - v) * sx, (float) u * sy, 4, dot);
            }
        }
    }
}
