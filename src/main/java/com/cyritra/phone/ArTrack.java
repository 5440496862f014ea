package com.cyritra.phone;

/**
 * Carries the device's pose between measurements using the gyro orientation, and blends in each new measurement
 * when it arrives.
 *
 * A measurement is stored together with the gyro quaternion it was taken at. A later pose is that measurement with
 * the rotation the gyro has seen since then applied to it: base_now = C * R(q_now)^T * R(q_then) * C^T * base(then),
 * and likewise for the translation.
 *
 * Quaternions are (w, x, y, z); matrices are row-major.
 */
public final class ArTrack {

    /** Fixed axis change between the gyro frame and the camera-look frame. Det = +1. */
    static final double[] C = {
        0, -1, 0,
        -1, 0, 0,
        0, 0, -1
    };

    /** Rotation matrix of the quaternion (w, x, y, z), row-major. */
    public static double[] rot(float[] q) {
        double w = q[0], x = q[1], y = q[2], z = q[3];
        // The formula assumes a unit quaternion. Any other input gives a matrix that is not
        // orthonormal.
        return new double[] {
            1 - 2 * (y * y + z * z), 2 * (x * y - w * z), 2 * (x * z + w * y),
            2 * (x * y + w * z), 1 - 2 * (x * x + z * z), 2 * (y * z - w * x),
            2 * (x * z - w * y), 2 * (y * z + w * x), 1 - 2 * (x * x + y * y)
        };
    }

    static double[] mul(double[] a, double[] b) {
        double[] r = new double[9];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                r[i * 3 + j] = a[i * 3] * b[j] + a[i * 3 + 1] * b[3 + j] + a[i * 3 + 2] * b[6 + j];
            }
        }
        return r;
    }

    static double[] transpose(double[] m) {
        return new double[] {m[0], m[3], m[6], m[1], m[4], m[7], m[2], m[5], m[8]};
    }

    /** Angle between two rotations, in radians. */
    static double angle(double[] a, double[] b) {
        double tr = 0;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // This sums a[k][i] * b[k][i], the trace of A^T * B, and reads only the first 9
                // entries, so 12-value poses can be passed. The trace is 1 + 2cos(angle); a 90
                // degree turn about z gives 1, so (1 - 1) / 2 = 0 and acos gives pi/2.
                tr += a[j * 3 + i] * b[j * 3 + i];
            }
        }
        // The clamp keeps rounding slightly outside [-1, 1] from making acos return NaN.
        return Math.acos(Math.max(-1, Math.min(1, (tr - 1) / 2)));
    }

    /**
     * Weighted blend of two 12-value poses. Rotation averaged then re-orthonormalised, translation linearly.
     */
    static double[] blend(double[] a, double[] b, double wRot, double wPos) {
        double[] m = new double[12];
        for (int i = 0; i < 9; i++) {
            // An entrywise average of two rotations is not itself a rotation, which is why it is
            // re-orthonormalised below.
            m[i] = a[i] * (1 - wRot) + b[i] * wRot;
        }
        for (int i = 9; i < 12; i++) {
            m[i] = a[i] * (1 - wPos) + b[i] * wPos;
        }
        // Columns 0 and 1 of the row-major matrix. The blended first column must be nonzero.
        // measured() only blends rotations within 8 degrees of each other, so it stays near unit
        // length.
        double[] x = {m[0], m[3], m[6]};
        double[] y = {m[1], m[4], m[7]};
        double n = Math.sqrt(x[0] * x[0] + x[1] * x[1] + x[2] * x[2]);
        for (int i = 0; i < 3; i++) {
            x[i] /= n;
        }
        double d = x[0] * y[0] + x[1] * y[1] + x[2] * y[2];
        for (int i = 0; i < 3; i++) {
            y[i] -= d * x[i];
        }
        n = Math.sqrt(y[0] * y[0] + y[1] * y[1] + y[2] * y[2]);
        for (int i = 0; i < 3; i++) {
            y[i] /= n;
        }
        // z = x cross y, so the result has det +1. The blended third column is discarded.
        double[] z = {x[1] * y[2] - x[2] * y[1], x[2] * y[0] - x[0] * y[2], x[0] * y[1] - x[1] * y[0]};
        return new double[] {x[0], y[0], z[0], x[1], y[1], z[1], x[2], y[2], z[2], m[9], m[10], m[11]};
    }

    /**
     * base_now = C * Rn^T * Rt * C^T * base(then). The translation is only rotated, not moved.
     */
    public synchronized double[] poseAt(float[] now) {
        // Null until the first measurement.
        if (base == null) {
            return null;
        }
        if (now == null) {
            return base.clone();
        }
        // dR is the gyro rotation since the measurement, Rn^T * Rt, moved into the camera-look
        // frame by C. With no rotation since then dR is the identity and the stored pose comes
        // back unchanged.
        double[] dR = mul(C, mul(transpose(rot(now)), mul(rot(baseQ), transpose(C))));
        double[] rot = mul(dR, new double[] {
            base[0], base[1], base[2], base[3], base[4], base[5], base[6], base[7], base[8]
        });
        // Translation is turned by dR; nothing is added to it.
        double[] t = {
            dR[0] * base[9] + dR[1] * base[10] + dR[2] * base[11],
            dR[3] * base[9] + dR[4] * base[10] + dR[5] * base[11],
            dR[6] * base[9] + dR[7] * base[10] + dR[8] * base[11]
        };
        return new double[] {
            rot[0], rot[1], rot[2], rot[3], rot[4], rot[5], rot[6], rot[7], rot[8], t[0], t[1], t[2]
        };
    }

    public static final double BLUR_RAD_S = 2.0;

    public synchronized void measured(double[] pose, float[] q, long t) {
        if (pose == null || q == null) {
            return;
        }
        // the predicted pose at the measurement instant, to check the measurement against
        double[] predicted = base != null ? poseAtLocked(q) : null;
        // The prediction is only trusted within 1500, in the units of t, of the previous
        // measurement. Past that, or when the check below fails, the raw measurement replaces the
        // pose outright.
        if (predicted != null && t - baseT < 1500) {
            double rd = angle(predicted, pose);
            double td = Math.sqrt(sq(predicted[9] - pose[9]) + sq(predicted[10] - pose[10]) + sq(predicted[11] - pose[11]));
            double td0 = Math.sqrt(sq(pose[9]) + sq(pose[10]) + sq(pose[11]));
            // 8 deg and 15% of range
            if (rd < Math.toRadians(8) && td < td0 * 0.15) {
                // Moves 35% of the way to the measured rotation and 50% of the way to the measured
                // position.
                pose = blend(predicted, pose, 0.35, 0.5);
            }
        }
        // pose is kept as passed when not blended, so the caller must not change that array
        // afterwards.
        base = pose;
        // Copied so that later changes to the caller's array cannot move the reference
        // orientation.
        baseQ = q.clone();
        baseT = t;
    }

    // caller holds the lock and has checked that base is set
    private double[] poseAtLocked(float[] now) {
        if (now == null) {
            return base.clone();
        }
        // Same computation as poseAt(); the two must stay in step, or the check in measured()
        // compares against a different prediction than callers see.
        double[] dR = mul(C, mul(transpose(rot(now)), mul(rot(baseQ), transpose(C))));
        double[] rot = mul(dR, new double[] {
            base[0], base[1], base[2], base[3], base[4], base[5], base[6], base[7], base[8]
        });
        double[] t = {
            dR[0] * base[9] + dR[1] * base[10] + dR[2] * base[11],
            dR[3] * base[9] + dR[4] * base[10] + dR[5] * base[11],
            dR[6] * base[9] + dR[7] * base[10] + dR[8] * base[11]
        };
        return new double[] {
            rot[0], rot[1], rot[2], rot[3], rot[4], rot[5], rot[6], rot[7], rot[8], t[0], t[1], t[2]
        };
    }

    static double sq(double v) {
        return v * v;
    }

    /** Extrapolate a quaternion across dt seconds at the given angular velocity (rad/s, axis-angle). */
    public static float[] predict(float[] q, float[] w, double dt) {
        if (q == null || w == null) {
            return q;
        }
        double n = Math.sqrt((double) w[0] * w[0] + (double) w[1] * w[1] + (double) w[2] * w[2]);
        // Below 1e-6 rad/s the axis cannot be normalised reliably, so q is returned as is.
        if (n < 1e-6) {
            return q;
        }
        // Rotation angle is n * dt. For example, 2 rad/s over 0.016 s gives 0.032 rad.
        return Motion.multiply(q, Motion.axisAngle((float) (w[0] / n), (float) (w[1] / n), (float) (w[2] / n), (float) (n * dt)));
    }

    private double[] base;
    private float[] baseQ;
    private long baseT;

    public synchronized boolean has() {
        return base != null;
    }

    public synchronized long lastRead() {
        // Zero before any measurement.
        return baseT;
    }
}
