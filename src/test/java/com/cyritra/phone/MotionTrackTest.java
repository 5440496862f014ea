/*
 * Pins down Motion's quaternion helpers, which turn a reference and a current orientation into
 * tilt, aim and look angles. It also checks ArTrack, which keeps a measured camera pose and
 * re-aims it as the phone turns. Expected values are worked examples, compared within small
 * tolerances.
 */
package com.cyritra.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Motion's turns and ArTrack's pose keeping. */
public class MotionTrackTest {
    static final float[] NONE = {1, 0, 0, 0};
    /**
     * Twelve values: a 3 x 3 rotation, here the identity, then the translation (10, 20, 500).
     */
    static final double[] POSE = {1, 0, 0, 0, 1, 0, 0, 0, 1, 10, 20, 500};

    @Test public void tiltIsTheTurnsRotationVectorWithXAndZNegated() {
        float[] right = Motion.axisAngle(1, 0, 0, (float) (Math.PI / 2));
        assertArrayEquals(new float[] {(float) (-Math.PI / 2), 0, 0}, Motion.tilt(NONE, right), 1e-5f);
        assertArrayEquals(new float[] {0, 0.3f, 0}, Motion.tilt(NONE, Motion.axisAngle(0, 1, 0, 0.3f)), 1e-5f);
        // q and -q are one rotation
        float[] q = Motion.axisAngle(0, 0, 1, 0.4f);
        assertArrayEquals(new float[] {0, 0, -0.4f}, Motion.tilt(NONE, new float[] {-q[0], -q[1], -q[2], -q[3]}),
            1e-5f);
    }

    @Test public void aimTakesTheYawTheShortWayRound() {
        // yaw 3.0 to yaw -3.0 is 0.283 the short way
        float[] d = Motion.aim(Motion.axisAngle(0, 0, 1, -3f), Motion.axisAngle(0, 0, 1, 3f));
        // From yaw -3 to yaw 3 is 6 rad the long way, so the short way is 2π - 6, about 0.283.
        assertEquals(2 * Math.PI - 6, d[0], 1e-5);
        assertEquals(0.2f, Motion.aim(NONE, Motion.axisAngle(1, 0, 0, 0.2f))[1], 1e-6f);
    }

    @Test public void lookFollowsTheBackWhenUprightAndTheTopWhenFlat() {
        assertArrayEquals(new float[] {0, 1, 0}, Motion.lookAxis(NONE), 0);
        float[] upright = Motion.axisAngle(1, 0, 0, (float) (Math.PI / 2));
        float[] back = Motion.lookAxis(upright);
        assertArrayEquals(new float[] {0, 0, -1}, back, 0);
        float[] turned = Motion.multiply(Motion.axisAngle(0, 0, 1, 0.5f), upright);
        // A 0.5 rad turn about z of the upright phone reads as -0.5 in look's first value.
        assertEquals(-0.5f, Motion.look(upright, turned, back)[0], 1e-5f);
    }

    /**
     * The camera centre -R^T t, for a row-major R in p[0..8] and t in p[9..11]; for POSE that is
     * (-10, -20, -500).
     */
    static double[] centre(double[] p) {
        return new double[] {-(p[0] * p[9] + p[3] * p[10] + p[6] * p[11]), -(p[1] * p[9] + p[4] * p[10] + p[7] * p[11]),
            -(p[2] * p[9] + p[5] * p[10] + p[8] * p[11])};
    }

    @Test public void poseAtTurnsTheMeasuredPoseAboutTheCameraCentre() {
        ArTrack tr = new ArTrack();
        assertNull(tr.poseAt(NONE));
        tr.measured(POSE, NONE, 1000);
        assertArrayEquals(POSE, tr.poseAt(NONE), 1e-9);
        double[] turned = tr.poseAt(Motion.axisAngle(0, 0, 1, 0.1f));
        assertEquals(0.1, ArTrack.angle(POSE, turned), 1e-6);
        // A pure turn about the camera changes the rotation by its angle but leaves the centre
        // where it was.
        assertArrayEquals(centre(POSE), centre(turned), 1e-4);
    }

    @Test public void measuredBlendsAnAgreeingMeasurementAndTakesOthersWhole() {
        ArTrack tr = new ArTrack();
        tr.measured(POSE, NONE, 0);
        double c = Math.cos(Math.toRadians(2)), s = Math.sin(Math.toRadians(2));
        double[] near = {c, 0, s, 0, 1, 0, -s, 0, c, 10, 20, 510};
        // near is turned 2° about y and sits 10 deeper in z: the blend moves the rotation 0.7°
        // toward it and moves z 5 of its 10, to 505.
        tr.measured(near, NONE, 100);
        double[] got = tr.poseAt(null);
        assertEquals(Math.toRadians(0.7), ArTrack.angle(POSE, got), 1e-3);
        assertEquals(505, got[11], 1e-9);
        double[] far = {1, 0, 0, 0, 1, 0, 0, 0, 1, 10, 20, 700};
        tr.measured(far, NONE, 200);
        // far is 200 off in z, so it replaces the pose outright.
        assertArrayEquals(far, tr.poseAt(null), 0);
        // a measurement 1500 ms after the last is not checked against the prediction
        tr.measured(POSE, NONE, 1700);
        tr.measured(near, NONE, 3200);
        assertArrayEquals(near, tr.poseAt(null), 0);
        assertEquals(3200, tr.lastRead());
    }

    @Test public void predictTurnsAtTheGyroRate() {
        // A rate of 2 rad/s about z for 0.5 s is a 1 rad turn; a zero rate gives back the very
        // same array.
        assertArrayEquals(Motion.axisAngle(0, 0, 1, 1), ArTrack.predict(NONE, new float[] {0, 0, 2}, 0.5), 1e-6f);
        assertSame(NONE, ArTrack.predict(NONE, new float[3], 0.5));
    }
}
