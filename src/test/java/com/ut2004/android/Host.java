package com.ut2004.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.documents.SharedStorageProvider;

/** The host's side: a touch screen, a shared-storage volume with its document provider. */
final class Host {
    private Host() { }

    /** Points shared storage at {@code shared} and registers the document provider. */
    static void setUp(File shared) {
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()
                .setInTouchMode(true);
        ShadowEnvironment.addExternalDir("shared");
        ShadowEnvironment.setExternalStorageDirectory(shared.getAbsoluteFile().toPath());
        SharedStorageProvider.register();
    }

    static void setAllFilesAccess(boolean allowed) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                "android:manage_external_storage", app.getApplicationInfo().uid,
                app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Lets the launcher's worker threads ("ut2004-…") finish and runs what they posted. */
    static void settle() throws InterruptedException {
        for (int quiet = 0; quiet < 2; ) {
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().startsWith("ut2004-")) {
                    t.join(10_000);
                    busy = true;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** Writes {@code text} to {@code root/rel}, making the folders. */
    static File write(File root, String rel, String text) throws IOException {
        File f = new File(root, rel);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /** A game tree: System/Core.u under {@code root}. */
    static File game(File root) throws IOException {
        write(root, "System/Core.u", "core");
        return root;
    }

    /** The visible texts of an activity's content, in order. */
    static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The view that shows {@code text}, or that starts with it. */
    static <T extends View> T find(Activity activity, String text) {
        return find(activity.findViewById(android.R.id.content), text);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The messages of one log tag, in order. */
    static List<String> log(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) out.add(item.msg);
        return out;
    }
}
