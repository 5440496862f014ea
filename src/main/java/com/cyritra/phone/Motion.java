package com.cyritra.phone;

/**
 * The phone's position as a head-pose rotation vector, relative to when motion
 * tracking was engaged.
 *
 * All quaternions are float[]{w, x, y, z}, unit length, rotating device-frame
 * vectors into earth frame (Android TYPE_ROTATION_VECTOR, ENU: x=East, y=North,
 * z=Up). Pure functions: no state, no Android dependencies.
 */
public final class Motion {
    private Motion() {}

    static float[] conj(float[] q) {
        return new float[]{q[0], -q[1], -q[2], -q[3]};
    }

    /** Hamilton product. */
    static float[] mul(float[] a, float[] b) {
        return new float[]{
                a[0] * b[0] - a[1] * b[1] - a[2] * b[2] - a[3] * b[3],
                a[0] * b[1] + a[1] * b[0] + a[2] * b[3] - a[3] * b[2],
                a[0] * b[2] - a[1] * b[3] + a[2] * b[0] + a[3] * b[1],
                a[0] * b[3] + a[1] * b[2] - a[2] * b[1] + a[3] * b[0]
        };
    }

    /** Rotate vector v by quaternion q. */
    static float[] rotate(float[] q, float[] v) {
        float[] r = mul(mul(q, new float[]{0, v[0], v[1], v[2]}), conj(q));
        return new float[]{r[1], r[2], r[3]};
    }

    /**
     * Tilt of the phone since the reference, as a rotation vector
     * (axis * angle) taken from the relative rotation conj(ref) * cur, with
     * the x and z components negated.
     */
    public static float[] tilt(float[] ref, float[] cur) {
        // conj(ref) * cur is the turn from the reference pose to the current one, measured in the
        // reference pose's own device axes rather than in earth axes.
        float[] d = mul(conj(ref), cur);
        // Walk the shortest way around the sphere (q and -q are one rotation).
        if (d[0] < 0) d = new float[]{-d[0], -d[1], -d[2], -d[3]};
        float s = (float) Math.sqrt(d[1] * d[1] + d[2] * d[2] + d[3] * d[3]);
        float angle = 2f * (float) Math.atan2(s, d[0]);
        // For small turns atan2(s, w) is about s, so angle / s tends to 2. Using 2 below 1e-7
        // avoids 0/0 and stays continuous with the general case.
        float k = s > 1e-7f ? angle / s : 2f; // vector part is angle * axis
        return new float[]{-d[1] * k, d[2] * k, -d[3] * k};
    }

    /** Look direction of the current pose: (yaw, pitch) of the +y axis. */
    public static float[] pointing(float[] q) {
        return pointing(q, new float[]{0, 1, 0});
    }

    /**
     * Look direction of an arbitrary device-frame axis as a (yaw, pitch) pair in
     * earth frame: yaw is the compass direction (0 = north, +pi/2 = east), pitch
     * is elevation (+pi/2 = straight up). Returns yaw in (-pi, pi]; near the
     * poles yaw becomes ill-defined, exactly as on a compass.
     */
    static float[] pointing(float[] q, float[] axis) {
        float[] d = rotate(q, axis);
        double yaw = Math.atan2(d[0], d[1]);
        // Rounding can push a rotated unit vector's z just past +/-1, and asin would then return
        // NaN.
        double pitch = Math.asin(Math.max(-1.0, Math.min(1.0, d[2])));
        return new float[]{(float) yaw, (float) pitch};
    }

    /**
     * Relative turn, in radians, from looking one way to looking another, as a
     * (yaw, pitch) pair: the compass change and how much higher (+) or lower (-)
     * the aim ends up. The yaw is taken the short way around, in [-pi, pi].
     */
    public static float[] aim(float[] ref, float[] cur) {
        float[] r = pointing(ref);
        float[] c = pointing(cur);
        // The raw difference can be off by a full turn: ref yaw 3.0 and cur yaw -3.0 give -6.0,
        // which wraps to about 0.283.
        double dy = c[0] - r[0];
        while (dy > Math.PI) dy -= 2 * Math.PI;
        while (dy < -Math.PI) dy += 2 * Math.PI;
        return new float[]{(float) dy, c[1] - r[1]};
    }

    /**
     * The device-frame axis to point, for a phone held meaning to LOOK somewhere.
     * +y (out of the top edge) is right for a device laid flat, to skim a surface.
     * But a phone held up like a camera points its top edge at the sky, so the
     * same axis best tracks the horizon and returns uselessly for anything high or
     * low. There we point the back instead (-z). Chosen by how level the phone is.
     */
    public static float[] lookAxis(float[] ref) {
        // Component 2 is how far the back (-z) points up or down. Lying flat gives |1| and selects
        // +y. Held like a camera gives about 0 and selects -z. The 0.8 cut means the back is more
        // than about 53 degrees from horizontal.
        boolean upright = Math.abs(rotate(ref, new float[]{0, 0, -1})[2]) < 0.8f;
        return upright ? new float[]{0, 0, -1} : new float[]{0, 1, 0};
    }

    /** {@link #aim}, but for a chosen look axis (see {@link #lookAxis}). */
    public static float[] look(float[] ref, float[] cur, float[] axis) {
        float[] r = pointing(ref, axis);
        float[] c = pointing(cur, axis);
        double dy = c[0] - r[0];
        while (dy > Math.PI) dy -= 2 * Math.PI;
        while (dy < -Math.PI) dy += 2 * Math.PI;
        return new float[]{(float) dy, c[1] - r[1]};
    }

    /** {x, y, z, radians} -> quaternion. */
    public static float[] axisAngle(float x, float y, float z, float rad) {
        // A quaternion holds half the angle. The result is unit length only if (x, y, z) is a unit
        // axis.
        float s = (float) Math.sin(rad / 2);
        return new float[]{(float) Math.cos(rad / 2), x * s, y * s, z * s};
    }

    public static float[] multiply(float[] a, float[] b) {
        return mul(a, b);
    }
}
