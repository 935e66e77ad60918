/*
 * Runs the launcher on a Robolectric host as its icon would, then prints its title and texts and
 * what happens when the countdown ends: the started game activity with its extras and its bridge
 * and SDL lines, a dialog, or the latest toast.
 */
package com.ut2004.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Starts the app on its Robolectric host, as the launcher icon would, and prints what it shows.
 * Run only by name: mvn -B test -Dtest=LaunchApp [-Dgame.folder=/path/to/shared/storage]
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        // An empty property means a fresh temporary folder is used as shared storage.
        String folder = System.getProperty("game.folder", "");
        Host.setUp(folder.isEmpty()
                ? Files.createTempDirectory("shared-storage").toFile() : new File(folder));
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // Registers the real disk's block counts, in 4096-byte blocks, for the files dir, so the
        // launcher's free-space line reports actual numbers.
        ShadowStatFs.registerStats(files, (int) (files.getTotalSpace() / 4096),
                (int) (files.getFreeSpace() / 4096), (int) (files.getUsableSpace() / 4096));
        System.out.println("Shared storage: " + Environment.getExternalStorageDirectory());

        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        // Lets the launcher's background checks finish before its texts are printed.
        Host.settle();
        System.out.println("== " + launcher.getTitle() + " ==");
        for (String text : Host.texts(launcher)) System.out.println("  " + text);

        System.out.println("== after the countdown ==");
        // Ten seconds of main-looper time runs the countdown to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Host.settle();
        // getNextStartedActivity is null when nothing was started; then a showing dialog, or
        // failing that the latest toast, tells why.
        Intent game = shadowOf(launcher).getNextStartedActivity();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (game != null) {
            System.out.println("Started " + game.getComponent().getClassName());
            Bundle extras = game.getExtras();
            for (String key : extras.keySet()) {
                System.out.println("  " + key + " = " + extras.get(key));
            }
            System.out.println("== " + GameActivity.class.getSimpleName() + " ==");
            // Starts the game activity with the launcher's intent so that its startup log lines
            // can be printed.
            Robolectric.buildActivity(GameActivity.class, game).setup();
            for (String tag : new String[] {"UT2004-bridge", "SDL"}) {
                for (String line : Host.log(tag)) System.out.println(tag + ": " + line);
            }
        } else if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            System.out.println("  " + shadowOf(dialog).getMessage());
        } else {
            System.out.println("Message: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
