/*
 * Hosts the SDL-based engine in an Android activity and adds an on-screen touch overlay. Before
 * the SDL base class starts, onCreate picks a game data root (internal app storage, or an external
 * location holding System/Core.u), passes it to Storage.installSystemFiles, and hands the data and
 * config paths to a native bridge that a static initializer loads. getLibraries and getArguments
 * tell the SDL base which libraries to load and which argv to pass. The nested view draws
 * translucent buttons and maps each touch pointer to a role, forwarding axis, look and button
 * changes to the bridge. It stands aside while the engine reports a menu, and hides after physical
 * gamepad input until the next screen touch; a GyroAim built from the intent is started and
 * stopped with resume and pause.
 */
package com.ut2004.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

import org.libsdl.app.SDLActivity;

/** Activity hosting the SDL2 surface for the engine, with an on-screen touch overlay. */
public class GameActivity extends SDLActivity {

    private static final String TAG = "UT2004";
    /**
     * Set only when the static initializer loads the bridge. Calls to native methods whose library
     * failed to load throw UnsatisfiedLinkError, so onCreate skips nativePrepareProcess and the
     * overlay while this is false.
     */
    private static boolean bridgeLoaded = false;

    /** Extra engine arguments, whitespace-separated. */
    static final String EXTRA_ARGS = "com.ut2004.android.ARGS";

    /**
     * Storage-location choice:
     * {@link #MODE_INTERNAL} = app-private internal storage (<code>getFilesDir()/UT2004</code>);
     * {@link #MODE_EXTERNAL} = external storage. When the extra is absent the internal
     * copy is preferred if it holds the game tree.
     */
    static final String EXTRA_STORAGE_MODE = "com.ut2004.android.STORAGE_MODE";
    /**
     * Float extras that the overlay constructor reads and then clamps through moveFullTilt and
     * moveDeadZone.
     */
    static final String EXTRA_MOVE_FULL_TILT_DP = "com.ut2004.android.MOVE_FULL_TILT_DP";
    static final String EXTRA_MOVE_DEAD_ZONE_DP = "com.ut2004.android.MOVE_DEAD_ZONE_DP";
    static final String MODE_INTERNAL = "internal";
    static final String MODE_EXTERNAL = "external";
    /**
     * Full tilt is kept within 4..60 dp, and the dead zone within 0..10 dp and below full tilt;
     * defaults are 12 dp and 3 dp.
     */
    static final float MOVE_FULL_TILT_MIN_DP = 4.0f;
    static final float MOVE_FULL_TILT_MAX_DP = 60.0f;
    /** Default stick displacement (dp) that gives full movement. */
    static final float MOVE_FULL_TILT_DP = 12.0f;
    static final float MOVE_DEAD_ZONE_MAX_DP = 10.0f;
    static final float MOVE_DEAD_ZONE_DP = 3.0f;
    private Ut2004TouchOverlayView touchOverlay;
    private GyroAim gyroAim;

    /**
     * Clamps a requested full-tilt distance into [4, 60] dp; for example 2 becomes 4, 100 becomes
     * 60 and 12 stays 12.
     */
    static float moveFullTilt(float rawDp) {
        return Math.max(MOVE_FULL_TILT_MIN_DP, Math.min(MOVE_FULL_TILT_MAX_DP, rawDp));
    }

    /**
     * Clamps the dead zone into [0, min(10, fullTilt - 1)], so it is always at least 1 dp below
     * full tilt and moveStick's divisor (fullTilt - deadZone) stays positive. With full tilt 6, a
     * request of 8 gives 5 and a request of -2 gives 0.
     */
    static float moveDeadZone(float rawDp, float fullTiltDp) {
        return Math.max(0.0f, Math.min(Math.min(MOVE_DEAD_ZONE_MAX_DP, fullTiltDp - 1.0f), rawDp));
    }

    static {
        // Runs once when the class loads, before any onCreate. A failure is only logged, so the
        // activity can still start without the bridge.
        try {
            System.loadLibrary("ut2004_android_bridge");
            bridgeLoaded = true;
        } catch (Throwable t) {
            Log.e(TAG, "failed to load ut2004_android_bridge", t);
        }
    }

    /**
     * Bridge entry points: nativePrepareProcess receives both roots before the engine starts; the
     * touch methods feed axis values, look deltas in pixels and button presses;
     * nativeIsMenuVisible is polled by the overlay.
     */
    private static native boolean nativePrepareProcess(String dataRoot, String configRoot);
    private static native void nativeTouchAxis(int axis, float value);
    private static native void nativeTouchLook(float dx, float dy);
    private static native void nativeTouchButton(int button, boolean pressed);
    private static native boolean nativeIsMenuVisible();
    static native void nativeGyroLook(float yawDegrees, float pitchDegrees);

    /** Internal app-private data root: <code>&lt;internalfiles&gt;/UT2004</code>. */
    static File internalRoot(Context c) {
        return new File(c.getFilesDir(), "UT2004");
    }

    /** True if {@code root} holds the game tree, i.e. <code>System/Core.u</code> exists. */
    static boolean hasGameTree(File root) {
        // Null-safe: a null root counts as having no game tree.
        return root != null
                && new File(new File(root, "System"), "Core.u").isFile();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Resolve the data root and point the engine at it before the surface/engine start.
        File dataRoot = resolveDataRoot();
        // Runs for every storage mode, with whichever root was chosen.
        Storage.installSystemFiles(this, dataRoot);
        // The config root is always <internal files>/home, whatever storage mode picked the data
        // root.
        File configRoot = new File(getFilesDir(), "home");
        if (bridgeLoaded) {
            boolean ok = nativePrepareProcess(dataRoot.getAbsolutePath(), configRoot.getAbsolutePath());
            Log.i(TAG, "nativePrepareProcess(dataRoot=" + dataRoot + ") -> " + ok);
        } else {
            // Still proceed; the engine starts without its data root prepared.
            Log.e(TAG, "bridge not loaded; the engine will not find its data at " + dataRoot);
        }
        // super.onCreate comes after the native preparation so the engine sees the prepared paths
        // once SDL starts it.
        super.onCreate(savedInstanceState);

        // Keep the screen on and draw behind transparent system bars.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // setNavigationBarContrastEnforced exists only from API 29 and setDecorFitsSystemWindows
        // only from API 30, so both calls are gated to avoid NoSuchMethodError on older devices.
        if (Build.VERSION.SDK_INT >= 29) {
            getWindow().setNavigationBarContrastEnforced(false);
        }
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
        }

        // On-screen touch overlay. Guarded: an overlay failure must never prevent
        // the engine from booting, so log and continue with no overlay. Its touches call the
        // bridge, so without the bridge there is no overlay either.
        if (bridgeLoaded) {
            try {
                touchOverlay = new Ut2004TouchOverlayView(this);
                addContentView(touchOverlay, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
                Log.i(TAG, "touch overlay installed");
            } catch (Throwable t) {
                Log.e(TAG, "touch overlay install failed", t);
            }
        }
        // May yield null, which is why onResume and onPause check it before use.
        gyroAim = GyroAim.fromIntent(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with stop in onPause, so gyro aiming follows the activity's resumed state.
        if (gyroAim != null) gyroAim.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (gyroAim != null) gyroAim.stop();
    }

    // Real-pad input hides the virtual overlay.
    private static final int[] PAD_AXES = {
        MotionEvent.AXIS_X, MotionEvent.AXIS_Y,
        MotionEvent.AXIS_Z, MotionEvent.AXIS_RX,
        MotionEvent.AXIS_RY, MotionEvent.AXIS_RZ,
        MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y,
        MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER,
        MotionEvent.AXIS_GAS, MotionEvent.AXIS_BRAKE
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only observes the event; it is still passed to SDL, so the pad input also reaches the
        // engine.
        if (touchOverlay != null && isPadPress(event)) touchOverlay.onRealPadInput();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (touchOverlay != null && isPadPush(event)) touchOverlay.onRealPadInput();
        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * True only for the first down of a key (repeat count 0) that comes from a gamepad or joystick
     * source or carries a gamepad button code. Key-ups and auto-repeats never count.
     */
    static boolean isPadPress(KeyEvent event) {
        return event.getAction() == KeyEvent.ACTION_DOWN
            && event.getRepeatCount() == 0
            && (event.isFromSource(InputDevice.SOURCE_GAMEPAD)
                || event.isFromSource(InputDevice.SOURCE_JOYSTICK)
                || KeyEvent.isGamepadButton(event.getKeyCode()));
    }

    /** Any joystick axis at or beyond 0.5 on a move event counts as physical use. */
    static boolean isPadPush(MotionEvent event) {
        // Only joystick ACTION_MOVE events qualify. A reading of 0.3 on every axis does not hide
        // the overlay, while a single axis at 0.5 or -0.7 does.
        if (!event.isFromSource(InputDevice.SOURCE_JOYSTICK)
            || event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            return false;
        }
        for (int axis : PAD_AXES) {
            if (Math.abs(event.getAxisValue(axis)) >= 0.5f) return true;
        }
        return false;
    }

    /**
     * With mode "internal", the internal root is used if it holds the game tree, else the external
     * search runs. With "external", the external search runs even when an internal tree exists.
     * With no mode or any other string, internal is preferred when it holds the tree.
     */
    private File resolveDataRoot() {
        String storageMode = null;
        if (getIntent() != null) {
            storageMode = getIntent().getStringExtra(EXTRA_STORAGE_MODE);
        }
        File internal = internalRoot(this);
        if (MODE_INTERNAL.equals(storageMode)) {
            if (hasGameTree(internal)) {
                Log.i(TAG, "data root (internal /data, requested): " + internal);
                return internal;
            }
            Log.w(TAG, "internal storage requested but empty (" + internal + "); using external");
            return resolveExternalRoot(this);
        }
        if (MODE_EXTERNAL.equals(storageMode)) {
            return resolveExternalRoot(this);
        }
        // No explicit mode: prefer the internal copy when it is present.
        if (hasGameTree(internal)) {
            Log.i(TAG, "data root (internal /data, recents default): " + internal);
            return internal;
        }
        return resolveExternalRoot(this);
    }

    /**
     * Picks the external root that already holds the game tree: the primary
     * external volume at <code>/sdcard/UT2004</code>, then <code>&lt;volume&gt;/UT2004</code>
     * or <code>UT2004</code> under the app-specific dir of each volume returned by
     * <code>getExternalFilesDirs</code>. When none holds the tree the primary path
     * is returned.
     */
    static File resolveExternalRoot(Context c) {
        // The primary external volume is checked first and is also the fallback when nothing is
        // found.
        File primary = new File(Environment.getExternalStorageDirectory(), "UT2004");
        if (hasGameTree(primary)) {
            Log.i(TAG, "external root (internal primary): " + primary);
            return primary;
        }
        // Any failure while scanning volumes is logged and leads to the primary-path fallback
        // below.
        try {
            File[] volumes = c.getExternalFilesDirs(null);
            for (File f : volumes) {
                // Entries for volumes that are not currently available come back as null and are
                // skipped.
                if (f == null) continue;
                // getExternalFilesDirs returns .../Android/data/<pkg>/files under the
                // mounted volume root; walk up to the volume root and check <vol>/UT2004.
                File vol = f;
                // Four parents lead from <vol>/Android/data/<pkg>/files up to <vol>. The loop
                // stops early if a parent is null, and then only the app-specific candidate is
                // checked.
                for (int i = 0; i < 4 && vol != null; i++) {
                    vol = vol.getParentFile();
                }
                if (vol != null) {
                    File cand = new File(vol, "UT2004");
                    if (hasGameTree(cand)) {
                        Log.i(TAG, "external root (secondary volume): " + cand);
                        return cand;
                    }
                }
                // Also accept a tree stored directly under the app-specific dir.
                File direct = new File(f, "UT2004");
                if (hasGameTree(direct)) {
                    Log.i(TAG, "external root (app-specific dir): " + direct);
                    return direct;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "secondary-volume data-root scan failed", t);
        }
        Log.w(TAG, "no UT2004/System found on any volume; defaulting to " + primary);
        // Returned even though it lacks System/Core.u, so the caller always gets a non-null root.
        return primary;
    }

    @Override
    protected String[] getLibraries() {
        // SDLActivity loads these libraries in the order listed.
        return new String[] {
            "SDL2",
            "UT2004"
        };
    }

    @Override
    protected String[] getArguments() {
        // A missing, empty or whitespace-only extra gives argv of just CPUSPEED=3000.
        String extra = null;
        if (getIntent() != null) extra = getIntent().getStringExtra(EXTRA_ARGS);
        if (extra == null || extra.trim().isEmpty()) {
            return new String[] { "CPUSPEED=3000" };
        }
        // Trimming first keeps split from yielding an empty leading token. For example, " map1
        // -opt " becomes {"map1", "-opt"}, and the result is {"map1", "-opt", "CPUSPEED=3000"}.
        String[] tokens = extra.trim().split("\\s+");
        // The extra arguments go first so a travel URL given in `extra` is argv[1];
        // CPUSPEED=3000 is appended last.
        String[] out = new String[tokens.length + 1];
        System.arraycopy(tokens, 0, out, 0, tokens.length);
        out[tokens.length] = "CPUSPEED=3000";
        Log.i(TAG, "extra engine arguments (first, so a travel URL is argv[1]): " + extra);
        return out;
    }

    /**
     * Full-screen view that owns per-pointer roles and mirrors the last value sent for every axis
     * and button. Native calls therefore happen only on a change, except look deltas, which are
     * sent on every move.
     */
    private static final class Ut2004TouchOverlayView extends View {
        /**
         * RIGHT_FIRE_ASSIST is given to a further right-half finger while a look finger is down;
         * it holds fire without looking or moving.
         */
        private enum TouchRole {
            LEFT_STICK, RIGHT_LOOK, RIGHT_FIRE_ASSIST, FIRE, ALTFIRE, JUMP, CROUCH, NEXT, MENU
        }

        /**
         * Button numbers passed to nativeTouchButton.
         */
        private static final int BTN_FIRE = 0;
        private static final int BTN_ALTFIRE = 1;
        private static final int BTN_JUMP = 2;
        private static final int BTN_CROUCH = 3;
        private static final int BTN_NEXTWEAPON = 4;
        private static final int BTN_MENU = 5;

        private final GameActivity activity;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        /**
         * Maps pointer id to the role fixed at that pointer's down. Entries are removed on its up
         * and cleared on cancel, on a touch down while a menu is showing, and when pad input hides
         * the overlay.
         */
        private final SparseArray<TouchRole> roles = new SparseArray<>();
        private final Bitmap iconFire;
        private final Bitmap iconAltFire;
        private final Bitmap iconJump;
        private final Bitmap iconCrouch;
        private final Bitmap iconNext;
        private final Bitmap iconMenu;
        private final float moveFullTiltDp;
        private final float moveDeadZoneDp;

        /**
         * Time of the last nativeIsMenuVisible query, used to throttle polling. It starts at 0, so
         * the first unforced check queries at once.
         */
        private long lastMenuReadMs;
        private boolean menuVisible = false;
        private float leftBaseX;
        private float leftBaseY;
        private float rightLastX;
        private float rightLastY;
        /**
         * Last stick values sent on axes 0 and 1, each within [-1, 1]; releaseAll uses them to
         * decide whether zeros must be sent.
         */
        private float lx;
        private float ly;
        /**
         * fireButton tracks the FIRE button alone; fire is the last state sent for BTN_FIRE,
         * combining the button with the assist count.
         */
        private boolean fireButton;
        private boolean fire;
        private boolean altFire;
        private boolean jump;
        private boolean crouch;
        private boolean next;
        private boolean menu;
        /**
         * Number of assist pointers currently down; fire stays pressed while it is above zero.
         */
        private int rightFireAssistCount = 0;

        /** Hidden while a physical controller is in use; a screen touch reveals it again. */
        private boolean padHidden = false;
        /** Swallows the rest of the reveal gesture until the finger lifts. */
        private boolean revealing = false;


        Ut2004TouchOverlayView(GameActivity activity) {
            super(activity);
            this.activity = activity;
            Intent intent = activity.getIntent();
            // Without an intent, or without the extra, the 12 dp default applies. The result is
            // then clamped, so an extra of 200 yields 60.
            moveFullTiltDp = moveFullTilt(intent != null
                ? intent.getFloatExtra(EXTRA_MOVE_FULL_TILT_DP, MOVE_FULL_TILT_DP)
                : MOVE_FULL_TILT_DP);
            // Clamped against the already-clamped full tilt, so this assignment must follow the
            // one above.
            moveDeadZoneDp = moveDeadZone(intent != null
                ? intent.getFloatExtra(EXTRA_MOVE_DEAD_ZONE_DP, MOVE_DEAD_ZONE_DP)
                : MOVE_DEAD_ZONE_DP, moveFullTiltDp);
            Log.i(TAG, String.format(Locale.US,
                "touch move stick: full tilt %.1f dp, dead zone %.1f dp",
                moveFullTiltDp, moveDeadZoneDp));
            // Ensures onDraw is called for this view.
            setWillNotDraw(false);
            // The overlay never takes focus.
            setFocusable(false);
            // Any icon may be null if its asset fails to load; drawIconButton then draws only the
            // circle.
            iconFire = loadIcon("touch_overlay/fire.png");
            iconAltFire = loadIcon("touch_overlay/alternate-fire.png");
            iconJump = loadIcon("touch_overlay/jump.png");
            iconCrouch = loadIcon("touch_overlay/crouch.png");
            iconNext = loadIcon("touch_overlay/next-weapon.png");
            iconMenu = loadIcon("touch_overlay/menu.png");
        }

        /**
         * Invalidates about every 66 ms and reposts itself. Each redraw re-polls the menu state in
         * onDraw, so the buttons appear or vanish as the engine menu changes even without touches.
         */
        private final Runnable redrawRunnable = new Runnable() {
            @Override public void run() {
                invalidate();
                postDelayed(this, 66L);
            }
        };

        @Override
        public void onVisibilityAggregated(boolean isVisible) {
            super.onVisibilityAggregated(isVisible);
            // Removing first keeps repeated visibility changes from starting several loops; when
            // the view is not visible, the loop stays stopped.
            removeCallbacks(redrawRunnable);
            if (isVisible) {
                postDelayed(redrawRunnable, 66L);
            }
        }

        /** A real controller sent input: hide the overlay and release any touches already down. */
        void onRealPadInput() {
            // Repeat calls do nothing. releaseAll sends releases for anything held so the engine
            // does not keep a stuck input, and clearing roles drops the pointers that were down.
            if (padHidden) return;
            padHidden = true;
            releaseAll();
            roles.clear();
            invalidate();
        }


        /**
         * Returns null on any failure; the stream is closed even if decoding throws.
         */
        private Bitmap loadIcon(String assetPath) {
            try {
                InputStream in = activity.getAssets().open(assetPath);
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (Throwable t) {
                Log.w(TAG, "touch overlay missing icon " + assetPath, t);
                return null;
            }
        }

        /**
         * Queries the engine at most once per 120 ms unless forced. For example, with reads at
         * 1000 ms, a call at 1100 ms reuses the cached value and a call at 1121 ms queries again.
         * A failing query counts as no menu.
         */
        private void refreshMenuState(boolean force) {
            long now = SystemClock.uptimeMillis();
            if (!force && now - lastMenuReadMs <= 120L) return;
            lastMenuReadMs = now;
            try {
                menuVisible = nativeIsMenuVisible();
            } catch (Throwable ignored) {
                menuVisible = false;
            }
        }

        /**
         * Touch downs pass force=true, so a gesture begins against a fresh menu reading.
         */
        private boolean active(boolean force) {
            refreshMenuState(force);
            return !menuVisible;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            refreshMenuState(false);
            // Nothing is drawn while a menu shows or a pad hid the overlay, but the redraw loop
            // keeps polling.
            if (menuVisible || padHidden || canvas == null) return;
            float w = getWidth();
            float h = getHeight();
            if (w <= 0 || h <= 0) return;

            // Sizes derive from the shorter side and must match hitRole exactly. With a 1080 px
            // short side: margin 21.6, radius 76.14, gap 19.44.
            float scale = Math.min(w, h);
            float margin = Math.max(10f, scale * 0.020f);
            float radius = Math.max(50f, scale * 0.0705f);
            float gap = Math.max(12f, scale * 0.018f);

            // Pause button in the top-left corner.
            float pauseRadius = radius * 0.72f;
            float pauseCx = margin + pauseRadius;
            float pauseCy = margin + pauseRadius;
            drawIconButton(canvas, pauseCx, pauseCy, pauseRadius, iconMenu);

            float actionCx = w - margin - radius;
            // Fire sits at 42% of the height plus two radii; next and alt-fire sit 2r + gap above
            // and below it in the same column.
            float rightGroupCy = h * 0.42f + radius * 2f;
            float nextCy = rightGroupCy - radius * 2f - gap;
            float altFireCy = rightGroupCy + radius * 2f + gap;
            float bottomCy = h - margin - radius;

            drawIconButton(canvas, actionCx, nextCy, radius, iconNext);
            drawIconButton(canvas, actionCx, rightGroupCy, radius, iconFire);
            drawIconButton(canvas, actionCx, altFireCy, radius, iconAltFire);
            // The bottom row holds crouch, centred one radius left of the action column, and jump,
            // centred at w - margin - 4.05r - gap.
            drawIconButton(canvas, actionCx - radius, bottomCy, radius, iconCrouch);
            drawIconButton(canvas, w - margin - radius * 3.05f - gap - radius, bottomCy, radius, iconJump);
        }

        /**
         * Each button is a faint filled disc with a faint ring, plus the icon at alpha 40 inside a
         * square of half-side 0.64r.
         */
        private void drawIconButton(Canvas canvas, float cx, float cy, float radius, Bitmap icon) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x06202020);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(2f, radius * 0.055f));
            paint.setColor(0x1AFFFFFF);
            canvas.drawCircle(cx, cy, radius, paint);
            if (icon != null) {
                float iconRadius = radius * 0.64f;
                rect.set(cx - iconRadius, cy - iconRadius, cx + iconRadius, cy + iconRadius);
                paint.setStyle(Paint.Style.FILL);
                // The Paint is shared by every draw, so the full alpha is restored after the icon.
                paint.setAlpha(40);
                canvas.drawBitmap(icon, null, rect, paint);
                paint.setAlpha(0xFF);
            }
        }

        /**
         * Linear scan over the tracked pointers; there are only as many entries as fingers down.
         */
        private boolean hasActiveRightLookPointer() {
            for (int i = 0; i < roles.size(); i++) {
                if (roles.valueAt(i) == TouchRole.RIGHT_LOOK) return true;
            }
            return false;
        }

        /**
         * Only a right-half look hit becomes fire assist, and only while another pointer already
         * holds RIGHT_LOOK. A second right-half finger therefore fires without disturbing the
         * single rightLastX/rightLastY look state.
         */
        private TouchRole resolveRole(float x, float y) {
            TouchRole hit = hitRole(x, y);
            if (hit == TouchRole.RIGHT_LOOK
                && x >= getWidth() * 0.5f
                && hasActiveRightLookPointer()) {
                return TouchRole.RIGHT_FIRE_ASSIST;
            }
            return hit;
        }

        /**
         * Checks run in order menu, next, fire, alt-fire, crouch, jump, so overlapping areas go to
         * the earlier one. Hit radii exceed the drawn ones (1.10r against 0.72r for pause, 1.35r
         * for actions). With r = 76.14 and gap = 19.44, next and fire centres are 171.7 px apart
         * while each hit radius is 102.8, so about 34 px overlap and count as NEXT.
         */
        private TouchRole hitRole(float x, float y) {
            float w = getWidth();
            float h = getHeight();
            float scale = Math.min(w, h);
            float margin = Math.max(10f, scale * 0.020f);
            float radius = Math.max(50f, scale * 0.0705f);
            float gap = Math.max(12f, scale * 0.018f);

            float pauseRadius = radius * 0.72f;
            float pauseCx = margin + pauseRadius;
            float pauseCy = margin + pauseRadius;
            if (insideCircle(x, y, pauseCx, pauseCy, radius * 1.10f)) return TouchRole.MENU;
            float actionCx = w - margin - radius;
            float rightGroupCy = h * 0.42f + radius * 2f;
            float nextCy = rightGroupCy - radius * 2f - gap;
            float altFireCy = rightGroupCy + radius * 2f + gap;
            float bottomCy = h - margin - radius;
            float actionHit = radius * 1.35f;
            if (insideCircle(x, y, actionCx, nextCy, actionHit)) return TouchRole.NEXT;
            if (insideCircle(x, y, actionCx, rightGroupCy, actionHit)) return TouchRole.FIRE;
            if (insideCircle(x, y, actionCx, altFireCy, actionHit)) return TouchRole.ALTFIRE;
            if (insideCircle(x, y, actionCx - radius, bottomCy, actionHit)) return TouchRole.CROUCH;
            if (insideCircle(x, y, w - margin - radius * 3.05f - gap - radius, bottomCy, actionHit)) {
                return TouchRole.JUMP;
            }
            // Anything outside the buttons splits at mid-width: left half moves, right half looks.
            return x < w * 0.5f ? TouchRole.LEFT_STICK : TouchRole.RIGHT_LOOK;
        }

        /**
         * Example at density 2.75 with 12/3 dp: full tilt 33 px, dead zone 8.25 px. A finger 50 px
         * right of the base gives excess 17/50, so the base shifts 17 px right, dx becomes 33 and
         * lx is 1. A finger 20 px right gives (20 - 8.25) / 24.75, about 0.475.
         */
        private void moveStick(float x, float y, boolean down) {
            float density = getResources().getDisplayMetrics().density;
            float fullTiltRadius = moveFullTiltDp * density;
            float deadZoneRadius = moveDeadZoneDp * density;
            float dx = x - leftBaseX;
            float dy = y - leftBaseY;
            float dist = (float) Math.hypot(dx, dy);

            // Floating base: distance beyond full tilt drags the base along.
            if (dist > fullTiltRadius) {
                float excess = (dist - fullTiltRadius) / dist;
                leftBaseX += dx * excess;
                leftBaseY += dy * excess;
                dx -= dx * excess;
                dy -= dy * excess;
                dist = fullTiltRadius;
            }

            float magnitude = 0.0f;
            // On lift (down false) the magnitude stays 0, so both axes are reset to zero.
            if (down && dist > deadZoneRadius) {
                // Linear map from the dead zone edge to full tilt.
                magnitude = (dist - deadZoneRadius) / (fullTiltRadius - deadZoneRadius);
            }

            // A positive magnitude implies dist exceeds the dead zone, so dist is non-zero here
            // and the division is defined.
            lx = magnitude > 0.0f ? (dx / dist) * magnitude : 0.0f;
            ly = magnitude > 0.0f ? (dy / dist) * magnitude : 0.0f;
            // Screen y grows downward, so dragging upward sends a negative axis 1 value.
            nativeTouchAxis(0, lx);
            nativeTouchAxis(1, ly);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event == null) return false;
            int action = event.getActionMasked();
            int idx = event.getActionIndex();
            // Pointer id -1 marks an index outside the event; no role lookup is then made.
            int pointerId = idx >= 0 && idx < event.getPointerCount()
                ? event.getPointerId(idx) : -1;
            TouchRole role = pointerId >= 0 ? roles.get(pointerId) : null;

            // Swallows every event of the reveal gesture, including extra fingers. Only the final
            // ACTION_UP or a cancel ends it, so a reveal never fires or moves.
            if (revealing) {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    revealing = false;
                }
                return true;
            }
            // The first ACTION_DOWN shows the overlay. If a menu is up it returns false, and the
            // rest of that gesture is not delivered to this view.
            if (padHidden) {
                if (action == MotionEvent.ACTION_DOWN) {
                    padHidden = false;
                    invalidate();
                    if (!active(true)) return false;
                    // Reveal gesture: its pointers are consumed here.
                    revealing = true;
                    return true;
                }
                // Other events while hidden are claimed only when no menu is showing.
                return active(false);
            }
            // A down while a menu is showing releases everything and returns false so the touch
            // reaches the SDL surface underneath.
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                if (!active(true)) {
                    releaseAll();
                    roles.clear();
                    return false;
                }
                TouchRole newRole = resolveRole(event.getX(idx), event.getY(idx));
                // The role is stored before updateRole, so a later MOVE or UP for this pointer id
                // finds it.
                roles.put(pointerId, newRole);
                if (newRole == TouchRole.LEFT_STICK) {
                    leftBaseX = event.getX(idx);
                    leftBaseY = event.getY(idx);
                } else if (newRole == TouchRole.RIGHT_LOOK) {
                    rightLastX = event.getX(idx);
                    rightLastY = event.getY(idx);
                }
                // Assist pointers only count toward fire; they never reach updateRole.
                if (newRole == TouchRole.RIGHT_FIRE_ASSIST) {
                    addRightFireAssist();
                } else {
                    updateRole(newRole, event.getX(idx), event.getY(idx), true);
                }
                return true;
            }

            if (action == MotionEvent.ACTION_MOVE) {
                // Moves with no tracked pointers are declined while a menu shows.
                if (roles.size() == 0 && !active(true)) {
                    return false;
                }
                // A single event reports the current position of every active pointer.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    TouchRole moveRole = roles.get(event.getPointerId(i));
                    if (moveRole == null) continue;
                    // Assist pointers have no position-dependent behaviour, so their moves are
                    // skipped.
                    if (moveRole == TouchRole.RIGHT_FIRE_ASSIST) continue;
                    updateRole(moveRole, event.getX(i), event.getY(i), true);
                }
                return true;
            }

            // Cancel drops every pointer at once and releases all held inputs.
            if (action == MotionEvent.ACTION_CANCEL) {
                releaseAll();
                roles.clear();
                return true;
            }

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                // For the stick, the release path through moveStick sends zero axes. Unknown
                // pointers, such as those cleared by a menu, fall through to the menu check.
                if (role != null) {
                    if (role == TouchRole.RIGHT_FIRE_ASSIST) {
                        removeRightFireAssist();
                    } else {
                        updateRole(role, event.getX(idx), event.getY(idx), false);
                    }
                    roles.remove(pointerId);
                    return true;
                }
                if (!active(true)) return false;
            }
            // The event is claimed while any pointer is still tracked.
            return roles.size() > 0;
        }

        /**
         * Fire is pressed while the FIRE button or any assist finger is held. For example, with
         * the button held, lifting an assist finger sends nothing because the state stays true.
         */
        private void syncFire() {
            boolean shouldFire = fireButton || rightFireAssistCount > 0;
            if (fire != shouldFire) {
                fire = shouldFire;
                nativeTouchButton(BTN_FIRE, shouldFire);
            }
        }

        private void addRightFireAssist() {
            rightFireAssistCount++;
            syncFire();
        }

        private void removeRightFireAssist() {
            // The guard keeps the count from going negative when releaseAll has already zeroed it.
            if (rightFireAssistCount > 0) rightFireAssistCount--;
            syncFire();
        }

        private void updateRole(TouchRole role, float x, float y, boolean down) {
            switch (role) {
                case LEFT_STICK:
                    moveStick(x, y, down);
                    break;
                case RIGHT_LOOK:
                    // Sends pixel deltas from the previous position; updates with zero movement
                    // are not sent, and the lift sends nothing.
                    if (down) {
                        float dx = x - rightLastX;
                        float dy = y - rightLastY;
                        rightLastX = x;
                        rightLastY = y;
                        if (dx != 0.0f || dy != 0.0f) nativeTouchLook(dx, dy);
                    }
                    break;
                case FIRE:
                    setFireButton(down);
                    break;
                case ALTFIRE:
                    if (altFire != down) {
                        altFire = down;
                        nativeTouchButton(BTN_ALTFIRE, down);
                    }
                    break;
                case JUMP:
                    if (jump != down) {
                        jump = down;
                        nativeTouchButton(BTN_JUMP, down);
                    }
                    break;
                case CROUCH:
                    if (crouch != down) {
                        crouch = down;
                        nativeTouchButton(BTN_CROUCH, down);
                    }
                    break;
                case NEXT:
                    if (next != down) {
                        next = down;
                        // Only the press is sent, never a release. Because MOVE events call
                        // updateRole again with down true, the next flag keeps a held finger from
                        // re-sending.
                        if (down) nativeTouchButton(BTN_NEXTWEAPON, true);
                    }
                    break;
                case MENU:
                    if (menu != down) {
                        menu = down;
                        nativeTouchButton(BTN_MENU, down);
                    }
                    break;
            }
        }

        private void setFireButton(boolean down) {
            if (fireButton != down) {
                fireButton = down;
                syncFire();
            }
        }

        /**
         * Sends a release for each held input and zero axes only if they were non-zero; it is also
         * reached from a menu-time down, a cancel and pad hiding.
         */
        private void releaseAll() {
            if (lx != 0.0f || ly != 0.0f) {
                lx = ly = 0.0f;
                nativeTouchAxis(0, 0.0f);
                nativeTouchAxis(1, 0.0f);
            }
            if (fire || fireButton || rightFireAssistCount > 0) {
                fire = false;
                fireButton = false;
                rightFireAssistCount = 0;
                nativeTouchButton(BTN_FIRE, false);
            }
            if (altFire) { altFire = false; nativeTouchButton(BTN_ALTFIRE, false); }
            if (jump) { jump = false; nativeTouchButton(BTN_JUMP, false); }
            if (crouch) { crouch = false; nativeTouchButton(BTN_CROUCH, false); }
            if (menu) { menu = false; nativeTouchButton(BTN_MENU, false); }
            // Next is cleared without a native call because only presses are ever sent for it.
            next = false;
        }

        /**
         * Compares squared distances to avoid a square root; a point on the circle edge counts as
         * inside.
         */
        private boolean insideCircle(float px, float py, float cx, float cy, float radius) {
            float dx = px - cx;
            float dy = py - cy;
            return dx * dx + dy * dy <= radius * radius;
        }
    }
}
