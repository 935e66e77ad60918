/*
 * Checks the launcher activity under Robolectric. It covers the countdown that starts GameActivity
 * and what stops it, the extras it forwards, the storage switch, the folder picker, copying to and
 * clearing internal storage, copying settings back, the move-stick fields and the renderer choice.
 * Each test gets a fresh shared folder and launches through launch(), which waits for the
 * launcher's worker threads with Host.settle. Tests read state from the visible texts, the
 * launcher preferences, started intents and the latest dialog. Any action that starts background
 * work is followed by settle, so its result is on screen before the checks.
 */
package com.ut2004.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import stubs.documents.SharedStorageProvider;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File shared;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        shared = tmp.newFolder("shared");
        Host.setUp(shared);
    }

    /**
     * Settling after setup lets the worker threads post their results, so texts read right after
     * are final.
     */
    private MainActivity launch(Intent intent) throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Host.settle();
        return controller.get();
    }

    private static SharedPreferences prefs() {
        // Mode 0 is private; tests write these keys to set up state before launching.
        return RuntimeEnvironment.getApplication().getSharedPreferences("launcher", 0);
    }

    private static File internal() {
        return GameActivity.internalRoot(RuntimeEnvironment.getApplication());
    }

    private static void click(Activity a, String text) throws InterruptedException {
        // performClick returns true only when the view has a click listener, so a missing handler
        // fails here.
        assertTrue(Host.find(a, text).performClick());
        Host.settle();
    }

    private static Intent started(Activity a) {
        // Each call takes the next started intent off the queue and returns null when none is
        // left.
        return shadowOf(a).getNextStartedActivity();
    }

    private static boolean shows(Activity a, String text) {
        return Host.texts(a).contains(text);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void press(int button) throws InterruptedException {
        dialog().getButton(button).performClick();
        Host.settle();
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void launcherScreenCountsDownAndStartsTheGame() throws Exception {
        // The game is only in the in-place shared folder, so the launcher picks external mode.
        Host.game(new File(shared, "UT2004"));
        MainActivity a = launch(new Intent());
        assertEquals("UT2004", a.getTitle().toString());
        // The manifest's target SDK is checked as well.
        assertEquals(34, a.getApplicationInfo().targetSdkVersion);
        List<String> texts = Host.texts(a);
        assertEquals(Arrays.asList("UNREAL TOURNAMENT 2004", "Start game (10)",
                "Run the game from:", "UT2004 folder (slower)"), texts.subList(0, 4));
        // (?s) lets .* span the newlines of the four-line status text.
        assertTrue(texts.get(4), texts.get(4).matches("(?s)Internal storage free: .*"
                + "\nInternal copy: none\nChosen UT2004 folder: none"
                + "\nUT2004 folder, in place: .* " + shared + "/UT2004"));
        assertTrue(texts.containsAll(Arrays.asList("Choose the UT2004 folder\u2026",
                "Copy to internal storage", "Clear internal storage",
                "Copy settings and saves to the UT2004 folder", "Full speed at a drag of (dp)",
                "Dead zone (dp)", "Renderer", "The game's choice")));
        // Nine seconds leave one on the counter with nothing started; the tenth second starts the
        // game.
        idle(9);
        assertEquals("Start game (1)", ((TextView) Host.find(a, "Start game")).getText());
        assertNull(started(a));
        idle(1);
        Intent game = started(a);
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("external", game.getStringExtra(GameActivity.EXTRA_STORAGE_MODE));
        // No arguments were given and no renderer was saved, so no args extra is sent.
        assertFalse(game.hasExtra(GameActivity.EXTRA_ARGS));
    }

    @Test
    public void touchKeyTouchModeAndSliderStopTheCountdownAndResumeNeverRestartsIt()
            throws Exception {
        Host.game(internal());
        MainActivity a = launch(new Intent());
        // Any touch stops the countdown; pause and resume don't restart it, so eleven seconds
        // later nothing has started.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(shows(a, "Start game"));
        controller.pause().resume();
        idle(11);
        assertTrue(shows(a, "Start game"));
        assertNull(started(a));

        a = launch(new Intent());
        // A fresh launch each time: a d-pad key, leaving touch mode and grabbing a slider each
        // stop the countdown too.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(shows(a, "Start game"));

        a = launch(new Intent());
        // The hidden observer method is called through reflection to report leaving touch mode.
        Method leave = ViewTreeObserver.class.getDeclaredMethod(
                "dispatchOnTouchModeChanged", boolean.class);
        leave.setAccessible(true);
        leave.invoke(a.getWindow().getDecorView().getViewTreeObserver(), false);
        assertTrue(shows(a, "Start game"));

        a = launch(new Intent());
        // The SeekBar is the first child of the row that holds the full-tilt field, which shows 12
        // by default.
        SeekBar bar = (SeekBar) ((ViewGroup) Host.find(a, "12").getParent()).getChildAt(0);
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        assertTrue(shows(a, "Start game"));
        idle(11);
        assertNull(started(a));
    }

    @Test
    public void startGameForwardsSettingsAndArgumentsOnceUntilResumed() throws Exception {
        Host.game(internal());
        // Saved values out of range: 100 is sent as 60 and the dead zone of 20 as 10.
        prefs().edit().putFloat("moveFullTiltDp", 100).putFloat("moveDeadZoneDp", 20)
                .putString("renderer", "-NULLRENDERER").commit();
        MainActivity a = launch(new Intent().putExtra(GameActivity.EXTRA_ARGS, "  -log  "));
        click(a, "Start game");
        Intent game = started(a);
        assertEquals("internal", game.getStringExtra(GameActivity.EXTRA_STORAGE_MODE));
        assertEquals(60f, game.getFloatExtra(GameActivity.EXTRA_MOVE_FULL_TILT_DP, 0), 0);
        assertEquals(10f, game.getFloatExtra(GameActivity.EXTRA_MOVE_DEAD_ZONE_DP, 0), 0);
        // The launch argument is trimmed and the saved renderer flag is appended last, joined by
        // one space.
        assertEquals("-log -NULLRENDERER", game.getStringExtra(GameActivity.EXTRA_ARGS));
        // A second click before resume starts nothing; after pause and resume, a click starts the
        // game again.
        click(a, "Start game");
        assertNull(started(a));
        controller.pause().resume();
        click(a, "Start game");
        assertNotNull(started(a));
    }

    @Test
    public void startGameWithoutAGameSaysWhy() throws Exception {
        MainActivity a = launch(new Intent());
        // No System/Core.u in shared/UT2004, so the launcher names the folder it looked in.
        click(a, "Start game");
        assertTrue(shows(a, "No game folder at " + shared + "/UT2004 (it needs System/Core.u)."));
        // Without all-files access, the same click asks for it instead.
        Host.setAllFilesAccess(false);
        click(a, "Start game");
        assertEquals("Allow access to all files?", shadowOf(dialog()).getTitle());
        ((Switch) Host.find(a, "UT2004 folder")).setChecked(false);
        // With the switch off, internal storage is chosen, and it has no game.
        click(a, "Start game");
        assertTrue(shows(a, "There's no game in internal storage yet. "
                + "Copy it from the UT2004 folder first."));
        assertNull(started(a));
    }

    @Test
    public void storageSwitchDefaultsToTheInternalCopyAndIsSaved() throws Exception {
        Host.game(internal());
        // The switch's label names the current choice; checking it saves external mode, which the
        // next launch restores.
        Switch storage = Host.find(launch(new Intent()), "Internal storage (fast)");
        assertFalse(storage.isChecked());
        storage.setChecked(true);
        assertEquals("UT2004 folder (slower)", storage.getText());
        Switch again = Host.find(launch(new Intent()), "UT2004 folder (slower)");
        assertTrue(again.isChecked());
    }

    @Test
    public void chooseFolderChecksThePickOffTheMainThread() throws Exception {
        Host.game(new File(shared, "UT2004"));
        // A folder that exists but holds no game, for the picker to return.
        new File(shared, "Music").mkdirs();
        MainActivity a = launch(new Intent());
        click(a, "Choose the UT2004 folder");
        Intent pick = started(a);
        // The picker opens at shared/UT2004 through the document provider's primary volume.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        assertEquals(DocumentsContract.buildDocumentUri(SharedStorageProvider.AUTHORITY,
                "primary:UT2004"), pick.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        // A cancelled pick saves no folder.
        shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null);
        Host.settle();
        assertNull(prefs().getString("folderUri", null));

        click(a, "Choose the UT2004 folder");
        // answer() returns the tree URI as the picker would; the check runs on a worker, and
        // settle waits for its message.
        answer(a, "Music");
        assertTrue(shows(a, "That folder doesn't contain the game (no System/Core.u). "
                + "Choose the UT2004 folder."));
        click(a, "Choose the UT2004 folder");
        answer(a, "UT2004");
        assertTrue(shows(a, "UT2004 folder chosen: UT2004 (shared storage)"));

        // With activity checking on, the picker intent resolves to nothing, so the launcher says
        // there is no picker.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(a, "Choose the UT2004 folder");
        assertTrue(shows(a, "This device has no folder picker."));
    }

    /** Answers the picker as the system's would, with a folder of shared storage. */
    private static void answer(Activity a, String path) throws InterruptedException {
        // Replies to the next started intent, which must be the picker's.
        shadowOf(a).receiveResult(started(a), Activity.RESULT_OK,
                new Intent().setData(SharedStorageProvider.treeUri(path)));
        Host.settle();
    }

    @Test
    public void copyToInternalFromTheFolderInPlace() throws Exception {
        // One file beyond the game tree, to check that the copy takes subfolders.
        Host.write(Host.game(new File(shared, "UT2004")), "Maps/DM-Rankin.ut2", "map");
        MainActivity a = launch(new Intent());
        // Clicked without settling, so the copy is still running when Start game is pressed, and
        // that press must start nothing.
        assertTrue(Host.find(a, "Copy to internal storage").performClick());
        assertTrue(shows(a, "Copying to internal storage\u2026"));
        click(a, "Start game");
        assertNull(started(a));
        Host.settle();
        assertTrue(shows(a, "Copy complete."));
        assertEquals("map", new String(Files.readAllBytes(
                new File(internal(), "Maps/DM-Rankin.ut2").toPath())));
        // A finished copy switches the saved choice to internal storage.
        assertFalse(prefs().getBoolean("runFromExternal", true));

        // A saved folder URI whose folder is missing wins over the in-place folder and fails to
        // read.
        prefs().edit().putString("folderUri", SharedStorageProvider.treeUri("Gone").toString())
                .commit();
        click(a, "Copy to internal storage");
        assertTrue(shows(a, "UT2004 can't read the chosen folder anymore. "
                + "Choose the UT2004 folder again."));
    }

    @Test
    public void copyWithoutASourceOpensThePickerThenCopiesTheTree() throws Exception {
        MainActivity a = launch(new Intent());
        // With no chosen or in-place game, copying first opens the picker, and the tree is copied
        // once picked.
        click(a, "Copy to internal storage");
        Host.game(new File(shared, "Other"));
        answer(a, "Other");
        assertTrue(shows(a, "Copy complete."));
        assertTrue(GameActivity.hasGameTree(internal()));
    }

    @Test
    public void clearInternalStorageAfterConfirming() throws Exception {
        MainActivity a = launch(new Intent());
        click(a, "Clear internal storage");
        assertTrue(shows(a, "Internal storage has no game."));
        Host.game(internal());
        click(a, "Clear internal storage");
        // 4 B is the size of the single "core" file that Host.game writes.
        assertEquals("Delete the internal copy at\n" + internal() + "\n(4 B), its settings and "
                + "saves included?", shadowOf(dialog()).getMessage());
        // Confirming deletes the whole internal root.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shows(a, "Internal storage cleared."));
        assertFalse(internal().exists());
    }

    @Test
    public void copySettingsAndSavesToTheChosenTreeOrTheFolderInPlace() throws Exception {
        MainActivity a = launch(new Intent());
        // Needs an internal game first, then a target folder.
        click(a, "Copy settings and saves");
        assertTrue(shows(a, "Internal storage has no game to copy settings from."));
        File in = Host.game(internal());
        Host.write(in, "System/UT2004.ini", "a");
        Host.write(in, "System/User.ini", "b");
        Host.write(in, "Save/Save1.uvx", "c");
        click(a, "Copy settings and saves");
        assertTrue(shows(a, "Choose the UT2004 folder first."));

        new File(shared, "Games").mkdirs();
        prefs().edit().putString("folderUri", SharedStorageProvider.treeUri("Games").toString())
                .commit();
        // A chosen folder wins; three files count, the two ini files and the save, and
        // System/Core.u is not among them.
        click(a, "Copy settings and saves");
        assertTrue(shows(a, "Copied the settings and saves (3) to Games (shared storage)"));
        assertEquals("c", new String(Files.readAllBytes(
                new File(shared, "Games/Save/Save1.uvx").toPath())));

        // Without a chosen folder, the in-place shared/UT2004 game is the target.
        prefs().edit().remove("folderUri").commit();
        File place = Host.game(new File(shared, "UT2004"));
        click(a, "Copy settings and saves");
        assertTrue(shows(a, "Copied the settings and saves (3) to " + place));
        assertEquals("b", new String(Files.readAllBytes(
                new File(place, "System/User.ini").toPath())));
    }

    @Test
    public void moveStickSettingsAreSavedRefittedAndChecked() throws Exception {
        MainActivity a = launch(new Intent());
        // The fields show their defaults, 12 and 3.
        EditText full = Host.find(a, "12");
        EditText dead = Host.find(a, "3");
        dead.setText("8");
        assertEquals(8f, prefs().getFloat("moveDeadZoneDp", 0), 0);
        // 8 dp is 8/160 inch, about 1.27 mm, shown as 1.3 mm.
        assertTrue(shows(a, "A finger resting within 1.3 mm does not move "
                + "(always below full speed)"));
        // Full tilt 6 refits the dead-zone field to 5, below it, while the saved dead zone stays
        // 8.
        full.setText("6");
        assertEquals(6f, prefs().getFloat("moveFullTiltDp", 0), 0);
        assertEquals(8f, prefs().getFloat("moveDeadZoneDp", 0), 0);
        assertEquals("5", dead.getText().toString());
        // 70 is outside 4 to 60, so an error shows and the saved value stays 6.
        full.setText("70");
        assertTrue(shows(a, "Enter a value from 4 to 60."));
        assertEquals(6f, prefs().getFloat("moveFullTiltDp", 0), 0);

        SeekBar bar = (SeekBar) ((ViewGroup) full.getParent()).getChildAt(0);
        // Slider progress 26 gives 30, the progress plus the minimum of 4; 30 dp is about 4.76 mm,
        // shown as 4.8.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 26, true);
        assertEquals("30", full.getText().toString());
        assertTrue(shows(a, "Full speed 4.8 mm from where the finger is held"));
    }

    @Test
    public void rendererChoiceIsSavedAndForwardedLast() throws Exception {
        Host.game(internal());
        MainActivity a = launch(new Intent());
        // The renderer choice is saved as its engine flag and, with no launch arguments, is the
        // whole args extra.
        Host.find(a, "GL4ES").performClick();
        assertEquals("-GL4ESRENDERER", prefs().getString("renderer", null));
        click(a, "Start game");
        assertEquals("-GL4ESRENDERER", started(a).getStringExtra(GameActivity.EXTRA_ARGS));
    }

    @Test
    public void allFilesAccessDialogCopiesOrAsksAndStartsOnceAllowed() throws Exception {
        Host.setAllFilesAccess(false);
        MainActivity a = launch(new Intent());
        click(a, "Start game");
        // Neutral opens the folder picker, and positive opens the all-files settings page for this
        // package.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started(a).getAction());

        click(a, "Start game");
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = started(a);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals(Uri.parse("package:com.ut2004.android"), settings.getData());

        // Once access is granted and a game exists, resuming starts the game without another
        // click.
        Host.setAllFilesAccess(true);
        Host.game(new File(shared, "UT2004"));
        controller.pause().resume();
        assertEquals(GameActivity.class.getName(), started(a).getComponent().getClassName());
    }

    @Test
    public void chosenFolderNamesTellTheVolume() throws Exception {
        // Tree document ids: "primary" is shared storage, another volume id is named as an SD
        // card, and an id without a colon is shown as it is and flagged for its missing
        // System/Core.u.
        String[][] cases = {
                {"primary:", "/ (shared storage)"},
                {"1234-5678:Games/UT2004", "Games/UT2004 (SD card 1234-5678)"},
                {"UT2004", "UT2004  (no System/Core.u"},
        };
        for (String[] c : cases) {
            prefs().edit().putString("folderUri", DocumentsContract.buildTreeDocumentUri(
                    SharedStorageProvider.AUTHORITY, c[0]).toString()).commit();
            // Index 4 is the status text, after the title, the start button, the prompt and the
            // switch.
            String status = Host.texts(launch(new Intent())).get(4);
            assertTrue(status, status.contains("\nChosen UT2004 folder: " + c[1]));
        }
    }
}
