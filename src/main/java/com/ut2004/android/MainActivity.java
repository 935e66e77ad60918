/*
 * Builds the launcher screen in code, counts down to an automatic game start and manages where the
 * game data lives. The first onResume builds every view and starts a countdown that any touch, key
 * press or setting change cancels. A start request goes through launchGame, which checks the
 * chosen storage, asks for file access if needed and starts GameActivity with the storage mode,
 * move-stick values and engine arguments. Copy, clear and export jobs run on worker threads
 * between startOp and finishOp and post results back through the main-thread handler. The
 * opRunning, gameLaunched, startWhenAllowed and copyAfterPick flags order these flows, and all
 * settings persist in one private preferences file.
 */
package com.ut2004.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

/**
 * UT2004 Android Launcher.
 *
 * Shows a "Start game" button (which autostarts after a countdown), a switch between running
 * from internal storage and from the UT2004 folder, buttons to choose the UT2004 folder, copy it
 * to internal storage, clear that copy and copy settings and saves back, plus the move-stick
 * and renderer settings.
 */
public class MainActivity extends Activity {
    private static final String TAG = "UT2004";

    /**
     * Request codes that tie results back in onRequestPermissionsResult and onActivityResult.
     */
    private static final int REQ_STORAGE_PERMISSION = 1;
    private static final int REQ_PICK_FOLDER = 2;
    /**
     * Name of the private preferences file; the keys below are all stored in it.
     */
    private static final String PREFS = "launcher";
    /**
     * Holds the picked document-tree URI as a string; chosenFolder parses it back, and null means
     * no folder has been picked.
     */
    private static final String PREF_FOLDER = "folderUri";
    private static final String PREF_RENDERER = "renderer";
    /**
     * Mirrors the storage switch: true means play from the UT2004 folder in place (MODE_EXTERNAL),
     * false means the internal copy.
     */
    private static final String PREF_EXTERNAL = "runFromExternal";
    /**
     * Both move-stick values are stored in dp, not pixels or millimetres.
     */
    private static final String PREF_MOVE_FULL_TILT = "moveFullTiltDp";
    private static final String PREF_MOVE_DEAD_ZONE = "moveDeadZoneDp";
    /**
     * Seconds before autostart; countdownTick takes one off per second.
     */
    private static final int COUNTDOWN_SECS = 10;

    /** Per-game data worth carrying between the internal copy and the UT2004 folder. */
    private static final String[] SETTINGS_AND_SAVES = {
            "System/UT2004.ini", "System/User.ini", "Save",
    };

    /** Renderer choices: engine arguments and descriptions. */
    private static final String[][] RENDERERS = {
            {"", "The game's choice"},
            {"-GL4ESRENDERER", "GL4ES (OpenGL ES through gl4es)"},
            {"-NULLRENDERER", "Null (draws nothing: for debugging)"},
    };

    /**
     * These five buttons and the switch are disabled together by setControlsEnabled while a copy,
     * clear or export runs.
     */
    private Button startButton;
    private Button pickButton;
    private Button copyButton;
    private Button clearButton;
    private Button exportButton;

    private ProgressBar progressBar;
    private TextView progressText;
    private TextView statusText;
    /**
     * Checked means the game runs from the UT2004 folder in place; unchecked means from the
     * internal copy.
     */
    private Switch storageSwitch;
    private NumberRow fullTiltRow;
    private NumberRow deadZoneRow;

    /**
     * The views are built once, on the first onResume; later resumes only cancel the countdown and
     * refresh the status.
     */
    private boolean launcherShown = false;
    /**
     * Set by startOp and cleared by finishOp; while set, launchGame and the three storage jobs
     * return at once.
     */
    private boolean opRunning = false;
    /**
     * Set just before GameActivity is started and cleared in onResume, so a second tap or a late
     * countdown tick cannot start the game twice.
     */
    private boolean gameLaunched = false;
    /**
     * Set when the user is sent off to grant file access; the next onResume (API 30 and up) or the
     * permission result clears it and launches if access was granted.
     */
    private boolean startWhenAllowed = false;
    /**
     * Set when a copy needs a folder picked first; onActivityResult reads and clears it so the
     * copy resumes after the pick.
     */
    private boolean copyAfterPick = false;

    /**
     * Opened on each use rather than cached; MODE_PRIVATE keeps the file to this app.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /**
     * Countdown ticks and every worker thread's result run through this main-looper handler, so
     * views are only touched on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /** Pre-game countdown. Any key press or touch stops it. */
    private boolean countdownActive = false;
    /**
     * Seconds left; shown in the start button's label while the countdown runs.
     */
    private int countdownRemaining = 0;

    /**
     * Reposts itself every second. Worked: startCountdown sets 10 and shows "(10)"; the first tick
     * makes 9, and the tenth tick reaches 0, clears the flag and calls launchGame instead of
     * reposting.
     */
    private final Runnable countdownTick = new Runnable() {
        @Override
        public void run() {
            // Guards against a tick that runs after the countdown was cancelled.
            if (!countdownActive) {
                return;
            }
            countdownRemaining--;
            if (countdownRemaining <= 0) {
                countdownActive = false;
                launchGame();
            } else {
                startButton.setText("Start game (" + countdownRemaining + ")");
                ui.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        gameLaunched = false;   // we're back from the game
        if (!launcherShown) {
            showLauncher();
            return;
        }
        cancelCountdown(true);    // the countdown only runs when the launcher is first shown
        refreshStatusAsync();
        // The All-files-access settings screen just came back: autostart if we're allowed now.
        if (startWhenAllowed && Build.VERSION.SDK_INT >= 30) {
            startWhenAllowed = false;
            // Checked again because the user may come back from the settings screen without
            // granting access.
            if (hasAllFilesAccess()) {
                launchGame();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        cancelCountdown(true);
    }

    /**
     * Converts dp to pixels for the current density and truncates. Worked: 24 dp at density 2.75
     * gives 66.0, so 66 px.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                value, getResources().getDisplayMetrics());
    }

    /**
     * Runs once, from the first onResume; it assigns every view field, so the methods that touch
     * views may only run after it.
     */
    private void showLauncher() {
        launcherShown = true;
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF0E1013);
        scroll.setFillViewport(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(28), dp(24), dp(28));
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scroll.addView(root);

        TextView title = new TextView(this);
        title.setText("UNREAL TOURNAMENT 2004");
        title.setTextColor(0xFFE8B34A);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, dp(20));
        root.addView(title);

        startButton = new Button(this);
        startButton.setText("Start game");
        startButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        startButton.setAllCaps(false);
        // The start button is taller (72 dp) than the other buttons (52 dp).
        root.addView(startButton, wide(dp(72)));
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchGame();
            }
        });

        label(root, "Run the game from:", 14, 0xFFB8BCC2, 22);

        storageSwitch = new Switch(this);
        storageSwitch.setTextColor(0xFFECEFF3);
        storageSwitch.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        storageSwitch.setPadding(0, dp(2), 0, dp(2));
        // Fires on user toggles and also on the programmatic setChecked calls below and after a
        // copy, so each of those is saved too.
        storageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                applyStorageSwitchText();
                prefs().edit().putBoolean(PREF_EXTERNAL, checked).apply();
            }
        });
        root.addView(storageSwitch);

        statusText = new TextView(this);
        statusText.setTextColor(0xFF9AA0A8);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusText.setPadding(0, dp(16), 0, dp(4));
        // Placeholder until refreshStatusAsync's worker posts the real status.
        statusText.setText("Checking storage\u2026");
        root.addView(statusText);

        progressText = new TextView(this);
        progressText.setTextColor(0xFFE8B34A);
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        progressText.setPadding(0, dp(8), 0, dp(4));
        progressText.setVisibility(View.GONE);
        root.addView(progressText);

        // Progress is a 0 to 100 percentage, matching the pct computed in throttledListener.
        progressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        root.addView(progressBar, wide(dp(12)));

        pickButton = mkButton(root, "Choose the UT2004 folder\u2026");
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFolder();
            }
        });

        copyButton = mkButton(root, "Copy to internal storage");
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCopyToInternal();
            }
        });

        clearButton = mkButton(root, "Clear internal storage");
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClearInternal();
            }
        });

        exportButton = mkButton(root, "Copy settings and saves to the UT2004 folder");
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doExportSettings();
            }
        });

        // These rows use label and NumberRow, which add views to root in call order.
        buildMoveStickRows(root);
        buildRendererRow(root);

        TextView hint = new TextView(this);
        hint.setTextColor(0xFF6E747C);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        hint.setPadding(0, dp(26), 0, 0);
        hint.setText(
                "Choose the UT2004 folder (on the device or an SD card) and copy it to internal "
                + "storage for the fastest loading. Playing from the UT2004 folder directly "
                + "needs access to all files.");
        root.addView(hint);

        setContentView(scroll);

        // Leaving touch mode (keyboard or D-pad navigation) stops the countdown.
        scroll.getViewTreeObserver().addOnTouchModeChangeListener(
                new ViewTreeObserver.OnTouchModeChangeListener() {
                    @Override
                    public void onTouchModeChanged(boolean inTouchMode) {
                        // Only the switch into non-touch mode cancels; returning to touch mode
                        // does nothing.
                        if (!inTouchMode) {
                            cancelCountdown(true);
                        }
                    }
                });

        // The setChecked comes after the listener is attached, so a state change is saved at once.
        // With no saved preference, the switch starts on the UT2004 folder only if the internal
        // copy has no game tree.
        storageSwitch.setChecked(prefs().getBoolean(PREF_EXTERNAL,
                // First run: only default to the slow path if nothing was copied yet.
                !GameActivity.hasGameTree(GameActivity.internalRoot(this))));
        // Needed explicitly because the listener is only called when setChecked changes the state;
        // the default unchecked state needs its text too.
        applyStorageSwitchText();
        refreshStatusAsync();
        // The countdown starts last, once startButton exists for its label.
        startCountdown();
    }

    /**
     * Adds a full-width 52 dp button to root and returns it for a listener.
     */
    private Button mkButton(LinearLayout root, String text) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        root.addView(b, wide(dp(52)));
        return b;
    }

    /**
     * Full width, given height in pixels, with 6 dp above.
     */
    private LinearLayout.LayoutParams wide(int height) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        lp.topMargin = dp(6);
        return lp;
    }

    /**
     * The label always describes the current state, not the action of toggling.
     */
    private void applyStorageSwitchText() {
        storageSwitch.setText(storageSwitch.isChecked()
                ? "UT2004 folder (slower)" : "Internal storage (fast)");
    }

    /**
     * The two move-stick numbers, stored in dp and described in millimetres. The dead zone is
     * kept below the full-speed radius; changing that radius refits the dead zone.
     */
    private void buildMoveStickRows(LinearLayout root) {
        // Full-tilt row first: the dead-zone row's limit reads fullTiltRow.
        label(root, "Touch move stick", 14, 0xFFB8BCC2, 20);
        fullTiltRow = new NumberRow(root, "Full speed at a drag of (dp)",
                PREF_MOVE_FULL_TILT, GameActivity.MOVE_FULL_TILT_MIN_DP,
                GameActivity.MOVE_FULL_TILT_MAX_DP, 1, GameActivity.MOVE_FULL_TILT_DP) {
            @Override
            String describe(float v) {
                // dp to mm: one dp is 1/160 inch, so mm = dp × 25.4 / 160. Worked: 40 dp gives
                // 6.35, shown as "6.4 mm".
                return String.format(Locale.US,
                        "Full speed %.1f mm from where the finger is held",
                        v * 25.4f / 160.0f);
            }

            @Override
            void changed(float v) {
                // deadZoneRow is assigned only after its own constructor returns, so it is null
                // while this row is still being built.
                if (deadZoneRow != null) {
                    deadZoneRow.refit();
                }
            }
        };
        deadZoneRow = new NumberRow(root, "Dead zone (dp)",
                PREF_MOVE_DEAD_ZONE, 0, GameActivity.MOVE_DEAD_ZONE_MAX_DP, 0.5f,
                GameActivity.MOVE_DEAD_ZONE_DP) {
            @Override
            float limit(float v) {
                // Each dead-zone value is passed through GameActivity.moveDeadZone together with
                // the current full-tilt value before it is saved or shown.
                return GameActivity.moveDeadZone(v, fullTiltRow.value());
            }

            @Override
            String describe(float v) {
                return String.format(Locale.US,
                        "A finger resting within %.1f mm does not move (always below full speed)",
                        v * 25.4f / 160.0f);
            }
        };
    }

    /** The move-stick full-speed radius in dp, from the saved preference. */
    private float savedMoveFullTilt() {
        // The saved value is read with the default and passed through GameActivity.moveFullTilt;
        // launchGame sends the result.
        return GameActivity.moveFullTilt(prefs().getFloat(PREF_MOVE_FULL_TILT,
                GameActivity.MOVE_FULL_TILT_DP));
    }

    /** The move-stick dead zone in dp, from the saved preference, never reaching the
     *  full-speed radius. */
    private float savedMoveDeadZone() {
        // Takes the radius from savedMoveFullTilt, so the dead zone is judged against the same
        // radius that launchGame sends.
        return GameActivity.moveDeadZone(
                prefs().getFloat(PREF_MOVE_DEAD_ZONE, GameActivity.MOVE_DEAD_ZONE_DP),
                savedMoveFullTilt());
    }

    /**
     * Whole numbers print without decimals, others with one. Worked: 3.0 gives "3", 3.5 gives
     * "3.5" and 3.25 gives "3.3" under %.1f.
     */
    private static String format(float v) {
        return v == Math.rint(v)
                ? String.format(Locale.US, "%.0f", v)
                : String.format(Locale.US, "%.1f", v);
    }

    /**
     * One slider + number-field pair backed by a preference in dp. The seekbar works in
     * step-sized increments between min and max; typed values are taken as entered.
     */
    private abstract class NumberRow {
        /**
         * Key of the preference this row reads and writes.
         */
        private final String pref;
        /**
         * min and max bound both controls, step sets the seekbar's resolution, def is used when
         * nothing is saved.
         */
        private final float min, max, step, def;
        private final SeekBar bar;
        private final EditText field;
        private final TextView note;
        /**
         * True while show writes to the controls, so their listeners do not treat the update as
         * user input and call set again.
         */
        private boolean updating = false;

        NumberRow(LinearLayout root, String name, String pref,
                float min, float max, float step, float def) {
            this.pref = pref;
            this.min = min;
            this.max = max;
            this.step = step;
            this.def = def;

            label(root, name, 13, 0xFFB8BCC2, 10);
            LinearLayout row = new LinearLayout(MainActivity.this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            root.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            bar = new SeekBar(MainActivity.this);
            // Progress counts steps from min. Worked: min 0, max 10, step 0.5 gives 20 positions,
            // and progress 7 means 3.5.
            bar.setMax(Math.round((max - min) / step));
            row.addView(bar, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            field = new EditText(MainActivity.this);
            // Decimal numbers without a sign flag, so the keyboard offers no minus.
            field.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                    | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
            field.setImeOptions(EditorInfo.IME_ACTION_DONE);
            field.setSingleLine(true);
            field.setTextColor(0xFFECEFF3);
            field.setGravity(Gravity.CENTER);
            row.addView(field, new LinearLayout.LayoutParams(dp(88), ViewGroup.LayoutParams.WRAP_CONTENT));

            note = label(root, "", 12, 0xFF9AA0A8, 2);

            // Fills the bar, field and note from the saved value at build time; changed is not
            // called here.
            show(value(), true, true);

            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user are saved; setProgress from show arrives with
                    // fromUser false.
                    if (fromUser && !updating) {
                        set(NumberRow.this.min + progress * NumberRow.this.step, false, true);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // A drag in progress has the user's hand on the screen: stop the autostart.
                    cancelCountdown(true);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            field.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (updating) {
                        return;
                    }
                    // An empty or unparsable entry keeps -1, which the range check rejects
                    // whenever min is above -1 (the dead-zone row's min is 0).
                    float v = -1;
                    try {
                        v = Float.parseFloat(editable.toString().trim());
                    } catch (NumberFormatException ignored) {
                    }
                    if (v < NumberRow.this.min || v > NumberRow.this.max) {
                        // Keep what the owner is typing (intermediate steps are out of range) and
                        // only say what's expected.
                        note.setText(String.format(Locale.US, "Enter a value from %s to %s.",
                                format(NumberRow.this.min), format(NumberRow.this.max)));
                        return;
                    }
                    set(v, true, false);    // don't touch the focused field under the owner
                }
            });
        }

        /**
         * Clamps the saved or default value to [min, max], then applies limit. Worked: saved 15
         * with max 10 gives 10 before limit.
         */
        float value() {
            return limit(Math.max(min, Math.min(max, prefs().getFloat(pref, def))));
        }

        /** Further cap, e.g. the dead zone must not reach the full-speed radius. */
        float limit(float v) {
            return v;
        }

        /** Re-applies the limit to the saved value and shows it; the saved value stays. */
        void refit() {
            // Used after the other row's value changed. A dead zone that now reaches the
            // full-speed radius is shown lowered. The saved value stays and is capped wherever it
            // is read, so it comes back once the radius grows again.
            float v = value();
            show(v, true, true);
        }

        private void set(float raw, boolean syncBar, boolean syncField) {
            // The value after limit is what is saved, so a capped entry is stored capped.
            float v = limit(raw);
            prefs().edit().putFloat(pref, v).apply();
            // When capped, both controls show the capped value.
            show(v, syncBar || v != raw, syncField || v != raw);
            changed(v);
        }

        /**
         * Writes only the controls asked for and the note; the updating flag stops the listeners
         * from feeding the value back through set.
         */
        private void show(float v, boolean syncBar, boolean syncField) {
            updating = true;
            if (syncBar) {
                // Inverse of the seekbar mapping. Worked: 3.5 with min 0 and step 0.5 gives
                // progress 7.
                bar.setProgress(Math.round((v - min) / step));
            }
            if (syncField) {
                field.setText(format(v));
            }
            updating = false;
            // The note is always rewritten, replacing any "Enter a value" hint from the text
            // watcher.
            note.setText(describe(v));
        }

        /** What the value means, in mm. */
        abstract String describe(float v);

        /**
         * Hook run after each saved change; the full-tilt row uses it to refit the dead zone.
         */
        void changed(float v) {
        }
    }

    /**
     * Adds a styled TextView with the given size, colour and top padding, and returns it so
     * callers can update its text later.
     */
    private TextView label(LinearLayout root, String text, float sp, int color, int topDp) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setPadding(0, dp(topDp), 0, dp(4));
        root.addView(t);
        return t;
    }

    // ---- pre-game countdown ------------------------------------------------

    private void startCountdown() {
        // Shows the first number at once; the first tick follows a second later.
        countdownActive = true;
        countdownRemaining = COUNTDOWN_SECS;
        startButton.setText("Start game (" + countdownRemaining + ")");
        ui.postDelayed(countdownTick, 1000);
    }

    /** @param restoreLabel whether to put back the plain "Start game" label */
    private void cancelCountdown(boolean restoreLabel) {
        // Only removes the pending tick when one is live; restoring the label is separate so
        // launchGame can leave it as it is.
        if (countdownActive) {
            countdownActive = false;
            ui.removeCallbacks(countdownTick);
        }
        if (restoreLabel && startButton != null) {
            startButton.setText("Start game");
        }
    }

    // Any touch or key press stops the countdown.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the first contact of a gesture cancels; the event is passed on either way, so the
        // touched control still works.
        if (countdownActive && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            cancelCountdown(true);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (countdownActive && event.getAction() == KeyEvent.ACTION_DOWN) {
            cancelCountdown(true);
        }
        return super.dispatchKeyEvent(event);
    }

    // ---- game launch ---------------------------------------------------

    private void launchGame() {
        // Both flags block a launch: a running job may be changing the files, and a game already
        // started must not be started twice.
        if (opRunning || gameLaunched) {
            return;
        }
        // The switch is read at launch time, so its state at that moment picks the storage.
        String mode = storageSwitch.isChecked()
                ? GameActivity.MODE_EXTERNAL : GameActivity.MODE_INTERNAL;

        if (GameActivity.MODE_INTERNAL.equals(mode)) {
            if (!GameActivity.hasGameTree(GameActivity.internalRoot(this))) {
                cancelCountdown(true);
                showMessage("There's no game in internal storage yet. "
                        + "Copy it from the UT2004 folder first.");
                return;
            }
        } else {
            // The in-place folder is checked as a plain File path; without file access the check
            // can fail even though the folder exists, hence the prompt.
            File external = GameActivity.resolveExternalRoot(this);
            if (!GameActivity.hasGameTree(external)) {
                cancelCountdown(true);
                if (!hasAllFilesAccess()) {
                    askAllFilesAccess();
                    return;
                }
                showMessage("No game folder at " + external
                        + " (it needs System/Core.u).");
                return;
            }
        }

        gameLaunched = true;   // further launches are ignored until the launcher resumes
        // The label is left as it is here; onResume restores it when the launcher comes back.
        cancelCountdown(false);
        float fullTilt = savedMoveFullTilt();
        float deadZone = savedMoveDeadZone();
        Log.i(TAG, "launching game, storage=" + mode
                + ", move stick " + fullTilt + "/" + deadZone + " dp");
        Intent intent = new Intent(this, GameActivity.class);
        intent.putExtra(GameActivity.EXTRA_STORAGE_MODE, mode);
        intent.putExtra(GameActivity.EXTRA_MOVE_FULL_TILT_DP, fullTilt);
        intent.putExtra(GameActivity.EXTRA_MOVE_DEAD_ZONE_DP, deadZone);
        // Engine arguments given to this activity are forwarded, followed by the chosen renderer.
        String extra = getIntent() != null ? getIntent().getStringExtra(GameActivity.EXTRA_ARGS) : null;
        // Forwarded arguments come first and the renderer flag last. Worked: no forwarded
        // arguments and "-NULLRENDERER" saved give " -NULLRENDERER", trimmed to "-NULLRENDERER";
        // with both empty the result is "" and no extra is added.
        String args = (extra != null ? extra.trim() : "") + " " + prefs().getString(PREF_RENDERER, "");
        args = args.trim();
        if (!args.isEmpty()) {
            intent.putExtra(GameActivity.EXTRA_ARGS, args);
            Log.i(TAG, "forwarding engine arguments: " + args);
        }
        // The launcher stays in the back stack, so returning from the game resumes it.
        startActivity(intent);
    }

    // ---- access to external files --------------------------------------

    private boolean hasAllFilesAccess() {
        // From API 30 the all-files-access special permission is checked; below it, the runtime
        // read permission.
        if (Build.VERSION.SDK_INT >= 30) {
            return Environment.isExternalStorageManager();
        }
        return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void askAllFilesAccess() {
        // Offers a copy to internal storage as the way around the access request, since the
        // internal copy needs none.
        new AlertDialog.Builder(this)
                .setTitle("Allow access to all files?")
                .setMessage("To play from the UT2004 folder, UT2004 needs access to all files. "
                        + "Or copy the game to internal storage \u2014 no access needed.")
                .setNeutralButton("Copy to internal storage", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doCopyToInternal();
                    }
                })
                .setPositiveButton("Allow access", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestAllFilesAccess();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void requestAllFilesAccess() {
        // Set before leaving, so the result path knows to launch the game once access is granted.
        startWhenAllowed = true;
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                // Opens the all-files-access screen for this package.
                startActivity(new Intent(
                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            } catch (Exception e) {
                Log.e(TAG, "per-app All-files-access settings unavailable; opening the global list", e);
                // Falls back to the list of all apps when the per-app screen cannot be opened.
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            }
        } else {
            requestPermissions(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            }, REQ_STORAGE_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the API-below-30 request lands here; API 30 and up come back through onResume.
        if (requestCode == REQ_STORAGE_PERMISSION) {
            refreshStatusAsync();
            if (startWhenAllowed) {
                startWhenAllowed = false;
                if (hasAllFilesAccess()) {
                    launchGame();
                }
            }
        }
    }

    // ---- UT2004 folder picker (other storage volumes) ------------------

    private Uri chosenFolder() {
        // Null when no folder was ever picked; callers then fall back to the plain file path.
        String s = prefs().getString(PREF_FOLDER, null);
        return s == null ? null : Uri.parse(s);
    }

    private void pickFolder() {
        cancelCountdown(true);
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Persistable grant flags let takePersistableUriPermission keep access to the tree after
        // the app restarts.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        if (Build.VERSION.SDK_INT >= 26) {
            // Start in the shared UT2004 folder.
            i.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                    DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
                            "primary:UT2004"));
        }
        try {
            startActivityForResult(i, REQ_PICK_FOLDER);
        } catch (Exception e) {
            copyAfterPick = false;
            showMessage("This device has no folder picker.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_PICK_FOLDER) {
            // The flag is read and cleared before the result checks, so a cancelled pick never
            // leaves a copy pending for the next pick.
            final boolean copy = copyAfterPick;
            copyAfterPick = false;
            if (resultCode != RESULT_OK || data == null || data.getData() == null) {
                return;
            }
            final Uri tree = data.getData();
            try {
                // A failure is only logged; the URI is still saved, and later isGameTree checks
                // report whether it can be read.
                getContentResolver().takePersistableUriPermission(tree,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException s) {
                Log.w(TAG, "no persistable permission for " + tree, s);
            }
            // Saved before validation, so a folder without the game is still remembered and the
            // status shows it as lacking System/Core.u.
            prefs().edit().putString(PREF_FOLDER, tree.toString()).apply();
            Log.i(TAG, "chosen folder " + tree);
            // The pick is checked off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Reading the tree goes through the content resolver, which can be slow, so it
                    // is done on a worker and the result posted to the UI.
                    final boolean ok = Storage.isGameTree(getContentResolver(), tree);
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!ok) {
                                showMessage("That folder doesn't contain the game "
                                        + "(no System/Core.u). Choose the UT2004 folder.");
                            } else if (copy) {
                                doCopyToInternal();
                            } else {
                                showMessage("UT2004 folder chosen: " + folderName(tree));
                            }
                            refreshStatusAsync();
                        }
                    });
                }
            }, "ut2004-check").start();
        }
    }

    /** "primary:UT2004" -> "UT2004 (shared storage)" */
    private static String folderName(Uri tree) {
        // Worked: "primary:Games/UT2004" gives "Games/UT2004 (shared storage)", "ABCD-1234:UT2004"
        // gives "UT2004 (SD card ABCD-1234)", and "primary:" gives "/ (shared storage)".
        String docId = DocumentsContract.getTreeDocumentId(tree);
        String volume = "";
        int colon = docId.indexOf(':');
        if (colon > 0) {
            volume = docId.substring(0, colon);
        }
        // With no colon the whole id is the path and the volume stays empty, so no suffix is
        // added.
        String path = colon >= 0 ? docId.substring(colon + 1) : docId;
        if (path.isEmpty()) {
            path = "/";
        }
        String kind;
        if ("primary".equals(volume)) {
            kind = " (shared storage)";
        } else if (volume.isEmpty()) {
            kind = "";
        } else {
            kind = " (SD card " + volume + ")";
        }
        return path + kind;
    }

    // ---- copy / sync ----------------------------------------------------

    private void doCopyToInternal() {
        // Every entry point (button, access dialog, post-pick) goes through this guard, so only
        // one job runs at a time.
        if (opRunning) {
            return;
        }
        cancelCountdown(true);
        final File dst = GameActivity.internalRoot(this);
        final Uri tree = chosenFolder();
        final File src = GameActivity.resolveExternalRoot(this);

        // With neither a picked folder nor a game at the file path, a pick is started and this
        // method runs again from onActivityResult.
        if (tree == null && !GameActivity.hasGameTree(src)) {
            copyAfterPick = true;
            pickFolder();   // proceed once a folder is chosen
            return;
        }

        startOp("Copying to internal storage\u2026");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error;
                // A picked folder wins over the file path, even when the path also holds a game.
                if (tree != null) {
                    // The tree is checked again on the worker because its permission may have been
                    // lost since it was picked.
                    error = Storage.isGameTree(getContentResolver(), tree)
                            ? Storage.syncFromTree(getContentResolver(), tree, dst, throttledListener())
                            : "UT2004 can't read the chosen folder anymore. "
                                    + "Choose the UT2004 folder again.";
                } else {
                    error = Storage.syncTree(src, dst, throttledListener());
                }
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            // On success the switch moves to internal storage; its listener saves
                            // that choice.
                            storageSwitch.setChecked(false);   // default to the copy we just made
                        }
                        finishOp(error == null ? "Copy complete." : error);
                    }
                });
            }
        }, "ut2004-copy").start();
    }

    private void doClearInternal() {
        if (opRunning) {
            return;
        }
        cancelCountdown(true);
        final File dst = GameActivity.internalRoot(this);
        // Only existence is checked here, not a full game tree, so a partial copy can still be
        // cleared.
        if (!dst.exists()) {
            showMessage("Internal storage has no game.");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Clear internal storage?")
                .setMessage("Delete the internal copy at\n" + dst + "\n("
                        + Storage.human(Storage.dirSize(dst)) + "), its settings and saves included?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startOp("Clearing internal storage\u2026");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // deleteTree's boolean picks the message; the worker never touches
                                // views and hands the text to the handler.
                                final String msg = Storage.deleteTree(dst)
                                        ? "Internal storage cleared."
                                        : "Some files could not be deleted.";
                                ui.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        finishOp(msg);
                                    }
                                });
                            }
                        }, "ut2004-clear").start();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Copies settings and saves from the internal copy to the UT2004 folder. */
    private void doExportSettings() {
        if (opRunning) {
            return;
        }
        cancelCountdown(true);
        final File src = GameActivity.internalRoot(this);
        final Uri tree = chosenFolder();
        final File dst = GameActivity.resolveExternalRoot(this);

        // Settings come from the internal copy, so a game must be there first.
        if (!GameActivity.hasGameTree(src)) {
            showMessage("Internal storage has no game to copy settings from.");
            return;
        }
        // A picked folder is enough as a target; otherwise the file-path folder must already hold
        // a game.
        if (tree == null && !GameActivity.hasGameTree(dst)) {
            showMessage("Choose the UT2004 folder first.");
            return;
        }

        startOp("Copying settings and saves\u2026");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder errors = new StringBuilder();
                int copied = 0;
                if (tree != null) {
                    copied = Storage.exportToTree(getContentResolver(), tree, src,
                            SETTINGS_AND_SAVES, errors);
                } else {
                    // Entries are handled by kind: directories are synced, files copied, and
                    // anything missing is skipped without counting or error.
                    for (String rel : SETTINGS_AND_SAVES) {
                        File from = new File(src, rel), to = new File(dst, rel);
                        String error;
                        if (from.isDirectory()) {
                            error = Storage.syncTree(from, to, null);
                        } else if (from.isFile()) {
                            error = Storage.copyFileInto(from, to);
                        } else {
                            continue;
                        }
                        if (error != null) {
                            errors.append(rel).append(": ").append(error).append('\n');
                        } else {
                            copied++;
                        }
                    }
                }
                // Any error replaces the success message. Worked: all three entries present and
                // copied by the file path gives "(3)".
                final String msg = errors.length() > 0
                        ? "Copied with errors:\n" + errors
                        : "Copied the settings and saves (" + copied + ") to "
                                + (tree != null ? folderName(tree) : dst.toString());
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        finishOp(msg);
                    }
                });
            }
        }, "ut2004-export").start();
    }

    private Storage.Listener throttledListener() {
        return new Storage.Listener() {
            // Time of the last update passed on; kept in the listener, so each job starts at 0.
            long last = 0;

            @Override
            public void onProgress(long done, long total, long copiedBytes, String current) {
                long now = SystemClock.uptimeMillis();
                // Drops updates less than 150 ms after the last one, but never the final one where
                // done reaches total.
                if (now - last < 150 && done < total) {
                    return;
                }
                last = now;
                // Worked: done 37 of total 200 gives 18 percent; a zero total shows 0 instead of
                // dividing by zero.
                final int pct = total > 0 ? (int) (done * 100 / total) : 0;
                final String line = "Copied " + Storage.human(copiedBytes) + "  \u2022  " + current;
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(line, pct);
                    }
                });
            }
        };
    }

    private void startOp(String message) {
        // Sets the flag before disabling controls; the flag alone guards the non-button entry
        // points.
        opRunning = true;
        setControlsEnabled(false);
        progressText.setVisibility(View.VISIBLE);
        progressText.setText(message);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
    }

    private void updateProgress(String message, int percent) {
        progressText.setText(message);
        progressBar.setProgress(percent);
    }

    private void finishOp(String message) {
        // Leaves the result text visible and hides the bar, then refreshes the status to reflect
        // the changed files.
        opRunning = false;
        setControlsEnabled(true);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.VISIBLE);
        progressText.setText(message);
        Log.i(TAG, "op done: " + message);
        refreshStatusAsync();
    }

    private void setControlsEnabled(boolean enabled) {
        startButton.setEnabled(enabled);
        pickButton.setEnabled(enabled);
        copyButton.setEnabled(enabled);
        clearButton.setEnabled(enabled);
        exportButton.setEnabled(enabled);
        storageSwitch.setEnabled(enabled);
    }

    // ---- status ----------------------------------------------------------

    private void refreshStatusAsync() {
        // Null until showLauncher has built the views; refreshes requested before that are
        // dropped.
        if (statusText == null) {
            return;
        }
        // The folder URI is read here and captured by the worker.
        final Uri tree = chosenFolder();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File internal = GameActivity.internalRoot(MainActivity.this);
                final File external = GameActivity.resolveExternalRoot(MainActivity.this);
                // Free space is measured on the volume holding the app's files directory, where
                // the internal copy lives.
                final long free = Storage.freeBytes(getFilesDir());
                final boolean hasInternal = GameActivity.hasGameTree(internal);
                final boolean hasExternal = GameActivity.hasGameTree(external);
                final String chosen = tree == null ? "none"
                        : folderName(tree)
                                + (Storage.isGameTree(getContentResolver(), tree)
                                        ? "" : "  (no System/Core.u, or no access)");
                // Without a game at the path, the text tells missing access apart from a missing
                // folder.
                final String externalDesc = hasExternal
                        ? Storage.human(Storage.dirSize(external)) + "  " + external
                        : (hasAllFilesAccess()
                                ? "no game folder at " + external
                                : "needs access to all files");
                final String status = "Internal storage free: " + Storage.human(free)
                        + "\nInternal copy: " + (hasInternal
                                ? Storage.human(Storage.dirSize(internal)) + "  " + internal : "none")
                        + "\nChosen UT2004 folder: " + chosen
                        + "\nUT2004 folder, in place: " + externalDesc;
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        statusText.setText(status);
                    }
                });
            }
        }, "ut2004-status").start();
    }

    private void showMessage(String message) {
        if (progressText != null) {
            // progressText is checked but the bar is used too; both are created together in
            // showLauncher.
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.VISIBLE);
            progressText.setText(message);
        }
        Log.i(TAG, message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    // ---- renderer ---------------------------------------------------------

    private void buildRendererRow(LinearLayout root) {
        label(root, "Renderer", 14, 0xFFB8BCC2, 20);

        RadioGroup group = new RadioGroup(this);
        // Default "" matches the first entry, so with nothing saved "The game's choice" is
        // checked.
        String current = prefs().getString(PREF_RENDERER, "");
        int checkedId = -1;
        for (int i = 0; i < RENDERERS.length; i++) {
            RadioButton rb = new RadioButton(this);
            // Each button needs an id so the group can check it and report it in onCheckedChanged.
            rb.setId(View.generateViewId());
            rb.setText(RENDERERS[i][1]);
            rb.setTextColor(0xFFECEFF3);
            // The tag carries the engine argument that the listener saves.
            rb.setTag(RENDERERS[i][0]);
            group.addView(rb);
            if (RENDERERS[i][0].equals(current)) {
                checkedId = rb.getId();
            }
        }
        // A saved value that matches no entry leaves every button unchecked.
        if (checkedId != -1) {
            // check runs before the listener is attached, so building the row neither saves nor
            // cancels the countdown.
            group.check(checkedId);
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup g, int id) {
                cancelCountdown(true);
                View rb = g.findViewById(id);
                if (rb != null) {
                    // The saved argument is appended to the engine arguments at the next launch.
                    prefs().edit().putString(PREF_RENDERER, (String) rb.getTag()).apply();
                }
            }
        });
        root.addView(group);

        label(root, "For a device whose GPU draws the game wrong with the usual renderer. "
                + "The game keeps the renderer it last started with, also with \"The game's choice\".",
                12, 0xFF9AA0A8, 2);
    }

}
