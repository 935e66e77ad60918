package com.ut2004.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import java.util.Locale;

/**
 * Gyroscope aiming: turning the device turns the view.
 *
 * <p>Gyro rates are rotated into the displayed screen's frame. Rotation about
 * the screen's horizontal axis becomes pitch. Yaw is the rest of the turn
 * projected onto the up direction (from the gravity sensor, the accelerometer,
 * or a fixed 45-degrees-back guess), so rolling the device about an axis
 * perpendicular to up does not turn the view.
 */
final class GyroAim implements SensorEventListener {
    /** Multiplier on the projected yaw rate before it is capped by the turn rate
     *  outside the screen's horizontal axis. */
    private static final float YAW_RELAX = 1.4142135f;

    /**
     * Gyro rates arrive in radians per second; this converts them to degrees (180/π) before the
     * scale is applied.
     */
    private static final float DEGREES_PER_RADIAN = 57.29578f;

    static final String EXTRA_GYRO_AIM = "com.ut2004.android.GYRO_AIM";
    static final String EXTRA_GYRO_YAW_SCALE = "com.ut2004.android.GYRO_YAW_SCALE";
    static final String EXTRA_GYRO_PITCH_SCALE = "com.ut2004.android.GYRO_PITCH_SCALE";

    static final float SCALE_MIN = 0.1f;
    static final float SCALE_MAX = 5.0f;
    static final float SCALE_DEFAULT = 1.0f;

    private static final String TAG = "UT2004";

    /**
     * Clamps a user-supplied multiplier into [SCALE_MIN, SCALE_MAX]: for example, 7.0 becomes 5.0
     * and 0.0 becomes 0.1.
     */
    static float scale(float v) {
        return Math.max(SCALE_MIN, Math.min(SCALE_MAX, v));
    }

    private final SensorManager sensors;
    private final Sensor gyroscope;
    private final Sensor gravity;
    private final Display display;

    /** Multiplier for horizontal looking. */
    private final float yawScale;
    /** Multiplier for vertical looking, kept apart from {@link #yawScale} so each
     *  axis can be tuned on its own. */
    private final float pitchScale;

    /** Last known up direction; 45 degrees back until gravity is known. */
    private final float[] up = new float[]{0f, 0.7071f, 0.7071f};
    /** Whether {@link #up} is already in the screen frame — true until gravity is known. */
    private boolean upInScreen = true;

    /**
     * Zero means no gyro event has been seen since start, so the next event only sets the clock.
     */
    private long lastNanos = 0L;

    /**
     * Guards against registering twice, and against unregistering when nothing was registered.
     */
    private boolean listening = false;

    /** The aimer for the activity's intent, or null when gyro aiming is off. */
    static GyroAim fromIntent(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null || !intent.getBooleanExtra(EXTRA_GYRO_AIM, false)) {
            Log.i(TAG, "gyro aiming: off");
            return null;
        }
        float yawScale = scale(intent.getFloatExtra(EXTRA_GYRO_YAW_SCALE, SCALE_DEFAULT));
        float pitchScale = scale(intent.getFloatExtra(EXTRA_GYRO_PITCH_SCALE, SCALE_DEFAULT));
        return new GyroAim(activity, yawScale, pitchScale);
    }

    private GyroAim(Activity activity, float yawScale, float pitchScale) {
        this.yawScale = yawScale;
        this.pitchScale = pitchScale;
        display = activity.getWindowManager().getDefaultDisplay();
        sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);

        gyroscope = sensors != null ? sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE) : null;
        // Prefer the gravity sensor and fall back to the accelerometer; without
        // either, up stays at its 45-degrees-back default.
        Sensor g = sensors != null ? sensors.getDefaultSensor(Sensor.TYPE_GRAVITY) : null;
        if (g == null && sensors != null) {
            g = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        gravity = g;

        if (gyroscope == null) {
            Log.i(TAG, "gyro aiming: on, but the device has no gyroscope");
        } else {
            Log.i(TAG, String.format(Locale.US,
                    "gyro aiming: on, %.2f horizontal, %.2f vertical (%s; up from %s)",
                    yawScale, pitchScale, gyroscope.getName(),
                    gravity != null ? gravity.getName() : "nothing: 45 degrees back"));
        }
    }

    /** Subscribe to the gyroscope and, if present, the gravity source. */
    void start() {
        if (listening || gyroscope == null) return;
        // Without this reset, the first event after a restart would add the whole stopped time as
        // one huge turn.
        lastNanos = 0L;
        sensors.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_GAME);
        if (gravity != null) {
            sensors.registerListener(this, gravity, SensorManager.SENSOR_DELAY_GAME);
        }
        listening = true;
    }

    /** Unsubscribe. Does nothing when not listening. */
    void stop() {
        if (!listening) return;
        sensors.unregisterListener(this);
        listening = false;
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Gravity readings are kept in the sensor frame. They are turned into the screen frame on
        // each gyro event, using the rotation current at that moment.
        if (event.sensor == gravity) {
            up[0] = event.values[0];
            up[1] = event.values[1];
            up[2] = event.values[2];
            upInScreen = false;
            return;
        }
        if (event.sensor != gyroscope) return;

        // Interval from the sensor's own nanosecond timestamps. The first event
        // after start has no interval yet — it only seeds the clock.
        long now = event.timestamp;
        // Example: events 5,000,000 ns apart give dt = 0.005 s.
        float dt = lastNanos != 0L ? (now - lastNanos) * 1e-9f : 0f;
        lastNanos = now;
        // Also drops events whose timestamp is equal to or earlier than the last one.
        if (dt <= 0f) return;

        // Rotation rates about the displayed screen's x and y axes and about
        // the screen normal.
        int rotation = display.getRotation();
        float forward = screenX(event.values[0], event.values[1], rotation);
        float right = screenY(event.values[0], event.values[1], rotation);
        // Display rotation is about the screen normal, so only x and y are remapped.
        float normal = event.values[2];

        // Up in the displayed screen's frame; the default is already there.
        float ux;
        float uy;
        if (upInScreen) {
            ux = up[0];
            uy = up[1];
        } else {
            ux = screenX(up[0], up[1], rotation);
            uy = screenY(up[0], up[1], rotation);
        }
        float uz = up[2];

        float upLen = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        // An all-zero gravity reading would otherwise divide by zero below.
        if (upLen <= 0f) return;

        // Yaw: the turn outside the screen's x axis projected onto up, boosted
        // by YAW_RELAX and capped at that turn's own rate.
        float yaw = (uy * right + uz * normal) / upLen;
        float cap = (float) Math.hypot(right, normal);
        float yawRate = Math.min(Math.abs(yaw) * YAW_RELAX, cap) * Math.signum(yaw);

        // Pitch: the rotation about the screen's x axis, uncapped.
        float yawDelta = -yawRate * dt * DEGREES_PER_RADIAN * yawScale;
        float pitchDelta = forward * dt * DEGREES_PER_RADIAN * pitchScale;
        if (yawDelta == 0f && pitchDelta == 0f) return;
        try {
            GameActivity.nativeGyroLook(yawDelta, pitchDelta);
        } catch (Throwable t) {
            Log.e(TAG, "gyro aiming: no engine to send to", t);
            stop();
        }
    }

    /** The x component of a sensor-frame vector in the displayed screen's frame. */
    private static float screenX(float x, float y, int rotation) {
        // Example for ROTATION_90: the sensor vector (1, 0) becomes the screen vector (0, 1),
        // matching screenY.
        switch (rotation) {
            case Surface.ROTATION_90: return -y;
            case Surface.ROTATION_180: return -x;
            case Surface.ROTATION_270: return y;
            default: return x;
        }
    }

    /** The y component of a sensor-frame vector in the displayed screen's frame. */
    private static float screenY(float x, float y, int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90: return x;
            case Surface.ROTATION_180: return -y;
            case Surface.ROTATION_270: return -x;
            default: return y;
        }
    }
}
