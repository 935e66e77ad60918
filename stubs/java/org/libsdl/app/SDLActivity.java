/*
 * Stand-in for SDL2's Java activity (org.libsdl.app.SDLActivity), which no registry serves.
 * It loads and runs no native code: a plain view stands for SDL's surface, and the libraries
 * and engine arguments that SDL would load and start with are only logged.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.Arrays;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    protected String[] getLibraries() {
        return new String[] {"SDL2", "main"};
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new View(this));
        Log.i(TAG, "libraries: " + Arrays.toString(getLibraries()));
        Log.i(TAG, "engine arguments: " + Arrays.toString(getArguments()));
    }
}
