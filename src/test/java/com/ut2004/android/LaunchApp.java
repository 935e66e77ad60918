package com.ut2004.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stubs.documents.SharedStorageProvider;

/**
 * Starts the app on its Robolectric host, as the launcher icon would, and prints what it shows.
 * Run only by name: mvn test -Dtest=LaunchApp [-Dgame.folder=/path/to/shared/storage]
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        String folder = System.getProperty("game.folder", "");
        File shared = folder.isEmpty()
                ? Files.createTempDirectory("shared-storage").toFile() : new File(folder);
        ShadowEnvironment.addExternalDir("shared");
        ShadowEnvironment.setExternalStorageDirectory(shared.getAbsoluteFile().toPath());
        SharedStorageProvider.register();
        System.out.println("Shared storage: " + Environment.getExternalStorageDirectory());

        // A phone's screen is a touch screen: its windows start in touch mode.
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        ShadowStatFs.registerStats(files, (int) (files.getTotalSpace() / 4096),
                (int) (files.getFreeSpace() / 4096), (int) (files.getUsableSpace() / 4096));
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        settle();
        System.out.println("== " + launcher.getTitle() + " ==");
        print(launcher.findViewById(android.R.id.content));

        System.out.println("== after the countdown ==");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        settle();
        Intent game = shadowOf(launcher).getNextStartedActivity();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (game != null) {
            System.out.println("Started " + game.getComponent().getClassName());
            Bundle extras = game.getExtras();
            for (String key : extras.keySet()) {
                System.out.println("  " + key + " = " + extras.get(key));
            }
            ShadowLog.clear();
            Robolectric.buildActivity(GameActivity.class, game).setup();
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.tag.equals("SDL") || item.tag.equals("UT2004-bridge")) {
                    System.out.println(item.tag + ": " + item.msg);
                }
            }
        } else if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            System.out.println("  " + shadowOf(dialog).getMessage());
        } else {
            System.out.println("Message: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Lets the launcher's worker threads finish and runs what they posted. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
