/*
 * Drives GameActivity under Robolectric and checks what it writes to the log: the bridge's prepare
 * line and the SDL library and argument lines at start, the axis, look and button lines the touch
 * overlay sends, and the gyro lines while aiming. Each test gets a fresh shared-storage folder
 * from Host.setUp. It starts the activity through start(), which keeps the controller so a test
 * can pause it, and reads new bridge lines through bridge(), which clears the shadow log after
 * each read. Static helpers of GameActivity for root resolution, stick clamps and pad checks are
 * called directly.
 */
package com.ut2004.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Log tag of the bridge; bridge() reads only this tag, though clearing the shadow log drops
     * every tag's lines.
     */
    private static final String BRIDGE = "UT2004-bridge";
    // Overlay points for the host's 320x470 px screen (density 1).
    private static final float[] MENU = {46, 46};
    /**
     * Each point is passed to touch as one x, y pair, so it makes a single pointer with id 0.
     */
    private static final float[] NEXT = {260, 185};
    private static final float[] FIRE = {260, 297};
    private static final float[] ALT_FIRE = {260, 409};
    private static final float[] CROUCH = {170, 440};
    private static final float[] JUMP = {95, 410};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A new folder per test; Host.setUp makes it the external storage directory, so shared/UT2004
     * is the primary game folder.
     */
    private File shared;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by start(); the gyro test pauses the activity through it.
     */
    private ActivityController<GameActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The folder must exist before Host.setUp points shared storage at it.
        shared = tmp.newFolder("shared");
        Host.setUp(shared);
    }

    private GameActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume, so the overlay and any
        // sensor listener are in place on return.
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Relies on the overlay being the content view's last child; with one child this is index 0.
     */
    private static View overlay(GameActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        return content.getChildAt(content.getChildCount() - 1);
    }

    /** One touch event with a pointer (ids 0, 1, …) at each x, y pair. */
    private static boolean touch(View overlay, int action, float... xy) {
        // Integer division: an odd-length array drops its last value.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Ids follow the pair index, so a POINTER_DOWN with index 1 in its action bits refers
            // to the second pair.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event time are both 0, precision is 1, and there are no meta, button, device or
        // edge flags; the result tells whether the overlay consumed the event.
        return overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private static void tap(View overlay, float[] at) {
        touch(overlay, MotionEvent.ACTION_DOWN, at);
        touch(overlay, MotionEvent.ACTION_UP, at);
    }

    /** The bridge's lines since the last call. */
    private static List<String> bridge() {
        // Reads before clearing, so the next call sees only lines logged after this one.
        List<String> lines = Host.log(BRIDGE);
        ShadowLog.clear();
        return lines;
    }

    @Test
    public void gameStartsFromTheChosenRootWithItsArgumentsFirst() throws Exception {
        // A game tree in the internal root, so internal mode has something to run.
        File internal = Host.game(GameActivity.internalRoot(app));
        GameActivity a = start(new Intent()
                .putExtra(GameActivity.EXTRA_STORAGE_MODE, GameActivity.MODE_INTERNAL)
                .putExtra(GameActivity.EXTRA_ARGS, " DM-Rankin?Game=x  -log "));
        // configRoot is files/home, and the prepare call reported true.
        assertEquals(Collections.singletonList("prepare dataRoot=" + internal + " configRoot="
                + new File(app.getFilesDir(), "home") + " -> true"), Host.log(BRIDGE));
        // The argument string is trimmed and split on runs of spaces into two words, and
        // CPUSPEED=3000 is appended after them.
        assertEquals(Arrays.asList("libraries: [SDL2, UT2004]",
                "engine arguments: [DM-Rankin?Game=x, -log, CPUSPEED=3000]"), Host.log("SDL"));
        List<String> log = Host.log("UT2004");
        assertTrue(log.contains("touch overlay installed"));
        assertFalse(log.toString().contains("touch overlay missing icon"));
        // The window must keep the screen on while the game runs.
        assertTrue((a.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void dataRootFallsBackToExternalAndSearchesVolumesInOrder() throws Exception {
        File primary = new File(shared, "UT2004");
        // A null root counts as no game tree.
        assertFalse(GameActivity.hasGameTree(null));
        // With no game anywhere, the primary shared-storage folder is still returned.
        assertEquals(primary, GameActivity.resolveExternalRoot(app));
        File appDir = app.getExternalFilesDirs(null)[0];
        // While the primary folder is empty, a game under the app's own external files dir is
        // found.
        File direct = Host.game(new File(appDir, "UT2004"));
        assertEquals(direct, GameActivity.resolveExternalRoot(app));
        // Four parent steps up from the app's external files dir; a game at that level outranks
        // the one in the app dir.
        File volume = appDir.getParentFile().getParentFile().getParentFile().getParentFile();
        File onVolume = Host.game(new File(volume, "UT2004"));
        assertEquals(onVolume, GameActivity.resolveExternalRoot(app));
        // Once the primary folder holds a game, it wins over both others.
        Host.game(primary);
        assertEquals(primary, GameActivity.resolveExternalRoot(app));

        // Internal mode with no internal game falls back to the external root, here the primary
        // folder.
        start(new Intent().putExtra(GameActivity.EXTRA_STORAGE_MODE, GameActivity.MODE_INTERNAL));
        assertTrue(bridge().get(0).startsWith("prepare dataRoot=" + primary + " "));
    }

    @Test
    public void moveStickClampsKeepTheDeadZoneBelowFullTilt() {
        // Full tilt is held between 4 and 60: 100 gives 60 and 1 gives 4.
        assertEquals(60f, GameActivity.moveFullTilt(100), 0);
        assertEquals(4f, GameActivity.moveFullTilt(1), 0);
        // The dead zone stays below full tilt: 15 against 12 gives 10, 8 against 6 gives 5, and a
        // negative request gives 0.
        assertEquals(10f, GameActivity.moveDeadZone(15, 12), 0);
        assertEquals(5f, GameActivity.moveDeadZone(8, 6), 0);
        assertEquals(0f, GameActivity.moveDeadZone(-1, 12), 0);
    }

    @Test
    public void touchOverlaySendsStickLookFireAssistAndButtons() {
        // The 100 dp request is held to 60, as moveFullTilt shows above; density is 1, so dp equal
        // px.
        View o = overlay(start(new Intent()
                .putExtra(GameActivity.EXTRA_MOVE_FULL_TILT_DP, 100f)
                .putExtra(GameActivity.EXTRA_MOVE_DEAD_ZONE_DP, 50f)));
        // Drops the lines logged during start.
        bridge();
        // A drag on the left is the move stick: touch-down reports 0 on both axes, the 30 px drag
        // to the right gives 0.400 on axis 0, and lifting resets both axes to 0.
        touch(o, MotionEvent.ACTION_DOWN, 60, 250);
        touch(o, MotionEvent.ACTION_MOVE, 90, 250);
        touch(o, MotionEvent.ACTION_UP, 90, 250);
        assertEquals(Arrays.asList("axis 0 = 0.000", "axis 1 = 0.000", "axis 0 = 0.400",
                "axis 1 = 0.000", "axis 0 = 0.000", "axis 1 = 0.000"), bridge());

        // On the right and away from the buttons, a drag looks: moving by +10, -5 px logs look
        // dx=10 dy=-5.
        touch(o, MotionEvent.ACTION_DOWN, 200, 120);
        touch(o, MotionEvent.ACTION_MOVE, 210, 115);
        // A second finger that is not on a button presses button 0 until it lifts; the action
        // carries pointer index 1 in its index bits.
        touch(o, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                210, 115, 190, 230);
        touch(o, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                210, 115, 190, 230);
        touch(o, MotionEvent.ACTION_UP, 210, 115);
        assertEquals(Arrays.asList("look dx=10.0 dy=-5.0", "button 0 pressed",
                "button 0 released"), bridge());

        // Taps in this order map to buttons 0 to 4; the last, NEXT, logs only its press.
        for (float[] button : new float[][] {FIRE, ALT_FIRE, JUMP, CROUCH, NEXT}) tap(o, button);
        assertEquals(Arrays.asList("button 0 pressed", "button 0 released",
                "button 1 pressed", "button 1 released", "button 2 pressed", "button 2 released",
                "button 3 pressed", "button 3 released", "button 4 pressed"), bridge());

        // A cancel releases a held button just as an up does.
        touch(o, MotionEvent.ACTION_DOWN, JUMP);
        touch(o, MotionEvent.ACTION_CANCEL, JUMP);
        assertEquals(Arrays.asList("button 2 pressed", "button 2 released"), bridge());
    }

    @Test
    public void overlayStepsAsideForTheMenuAndForARealPad() {
        GameActivity a = start(new Intent());
        View o = overlay(a);
        // A finger left down on FIRE, then a pad button press; bridge() discards what these
        // logged.
        touch(o, MotionEvent.ACTION_DOWN, FIRE);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        bridge();
        // After the pad press, the next touch gesture is consumed but sends nothing; the tap after
        // it fires again.
        assertTrue(touch(o, MotionEvent.ACTION_DOWN, FIRE));
        touch(o, MotionEvent.ACTION_UP, FIRE);
        assertEquals(Collections.emptyList(), bridge());
        tap(o, FIRE);
        assertEquals(Arrays.asList("button 0 pressed", "button 0 released"), bridge());

        // MENU sends button 5; afterwards the overlay stops consuming touches and sends nothing.
        tap(o, MENU);
        assertEquals(Arrays.asList("button 5 pressed", "button 5 released"), bridge());
        assertFalse(touch(o, MotionEvent.ACTION_DOWN, FIRE));
        assertEquals(Collections.emptyList(), bridge());
    }

    @Test
    public void padInputIsAFreshPressOrAFarPush() {
        // A pad press is a first key down: a key up, a repeat and a keyboard key don't count,
        // while a d-pad key from a gamepad source does.
        assertTrue(GameActivity.isPadPress(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        assertFalse(GameActivity.isPadPress(
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)));
        assertFalse(GameActivity.isPadPress(KeyEvent.changeTimeRepeat(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A), 0, 1)));
        assertFalse(GameActivity.isPadPress(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(GameActivity.isPadPress(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_DPAD_UP, 0, 0, 0, 0, 0, InputDevice.SOURCE_GAMEPAD)));

        // A stick push counts from 0.5 on the RZ axis, and only from a joystick source.
        assertTrue(GameActivity.isPadPush(stick(InputDevice.SOURCE_JOYSTICK, 0.5f)));
        assertFalse(GameActivity.isPadPush(stick(InputDevice.SOURCE_JOYSTICK, 0.49f)));
        assertFalse(GameActivity.isPadPush(stick(InputDevice.SOURCE_TOUCHSCREEN, 1f)));
    }

    /**
     * A one-pointer MOVE event with only the RZ axis set, from the given source.
     */
    private static MotionEvent stick(int source, float rz) {
        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_RZ, rz);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {props},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0, source, 0);
    }

    // ---- gyro aiming ----

    private ShadowSensorManager sensors() {
        // The shadow of the application's sensor manager, where test sensors are added and events
        // are sent.
        return shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors().addSensor(sensor);
        return sensor;
    }

    /**
     * Event time in nanoseconds, advanced by turn() across one test.
     */
    private long clock;

    /** A gyro event 10 ms after the last one. */
    private void turn(Sensor gyro, float... rates) {
        // 10 ms is 10,000,000 ns, so each event is one step later than the last.
        clock += 10_000_000L;
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gyro).setValues(rates).setTimestamp(clock).build());
    }

    /** Starts the game with gyro aiming; the first gyro event only seeds the aimer's clock. */
    private GameActivity startAiming(Sensor gyro, Intent intent) {
        // GyroAim reads this extra on start.
        GameActivity a = start(intent.putExtra(GyroAim.EXTRA_GYRO_AIM, true));
        turn(gyro, 0, 0, 0);
        bridge();
        return a;
    }

    @Test
    public void gyroTurnsTheViewOnlyWhileResumed() {
        // The gyroscope must be added before start, or aiming finds no gyroscope.
        Sensor gyro = addSensor(Sensor.TYPE_GYROSCOPE);
        startAiming(gyro, new Intent());
        // 1 rad/s about x over 10 ms is 0.01 rad, which is 0.573 degrees of pitch.
        turn(gyro, 1, 0, 0);
        assertEquals(Collections.singletonList("gyro yaw=-0.000 pitch=0.573"), bridge());
        // Pausing unregisters the listener, so later events reach nothing.
        controller.pause();
        turn(gyro, 1, 0, 0);
        assertEquals(Collections.emptyList(), bridge());
        assertTrue(sensors().getListeners().isEmpty());
    }

    @Test
    public void gyroIsOffWithoutTheExtraOrAGyroscope() {
        // Without the extra, aiming logs off; with the extra but no sensor, it logs that and
        // registers no listener.
        start(new Intent());
        assertTrue(Host.log("UT2004").contains("gyro aiming: off"));
        start(new Intent().putExtra(GyroAim.EXTRA_GYRO_AIM, true));
        assertTrue(Host.log("UT2004").contains("gyro aiming: on, but the device has no gyroscope"));
        assertTrue(sensors().getListeners().isEmpty());
    }

    @Test
    public void gyroScalesAreClampedAndRatesFollowTheDisplayAndUp() {
        Sensor gyro = addSensor(Sensor.TYPE_GYROSCOPE);
        Sensor gravity = addSensor(Sensor.TYPE_GRAVITY);
        // -2.865 below is five times the 0.573 degrees of one 10 ms step, and -0.057 is a tenth of
        // it, so the scales 7 and 0 are held to those values.
        GameActivity a = startAiming(gyro, new Intent()
                .putExtra(GyroAim.EXTRA_GYRO_YAW_SCALE, 7f)
                .putExtra(GyroAim.EXTRA_GYRO_PITCH_SCALE, 0f));
        // Up 45 degrees back until gravity is known: a turn about the screen normal is yaw.
        turn(gyro, 0, 0, 1);
        assertEquals(Collections.singletonList("gyro yaw=-2.865 pitch=0.000"), bridge());
        // With the display turned 90 degrees, a rate about the device y axis becomes pitch.
        shadowOf(a.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        turn(gyro, 0, 1, 0);
        assertEquals(Collections.singletonList("gyro yaw=-0.000 pitch=-0.057"), bridge());
        // Upright: rolling about the screen normal, which is then level, turns nothing.
        shadowOf(a.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        // Gravity along +y means the device is held upright.
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gravity).setValues(new float[] {0, 9.8f, 0}).build());
        // A rate about the screen normal now gives neither yaw nor pitch, so nothing is logged.
        turn(gyro, 0, 0, 1);
        assertEquals(Collections.emptyList(), bridge());
    }
}
