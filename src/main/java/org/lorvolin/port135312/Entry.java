/*
 * Calls s.g, then after 700 ms on the main thread shows a long toast once, as soon as the activity
 * has window focus.
 */
package org.lorvolin.port135312;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import io.avm.r7.s;

public final class Entry {
    /**
     * Static, so once the toast has been shown, every later call in the process skips it.
     */
    private static boolean shown;

    public static void show(final Activity activity) {
        try {
            s.g(activity);
        } catch (RuntimeException e) {
            // A runtime failure in s.g is only logged, and the toast is still scheduled.
            Log.w("AV-PORT-135312", "Update check unavailable", e);
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            int attempts;

            @Override
            public void run() {
                if (shown || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // Wait for window focus, retrying a limited number of times.
                if (!activity.hasWindowFocus()) {
                    // The first check plus 20 retries puts the last check about 5.7 s after the
                    // call, after which it stops silently.
                    if (attempts++ < 20) handler.postDelayed(this, 250L);
                    return;
                }
                Toast.makeText(activity, "SAMPLE-SITE.EXAMPLE", Toast.LENGTH_LONG).show();
                shown = true;
                Log.i("AV-PORT-135312", "ready");
            }
        }, 700L);
    }
}
