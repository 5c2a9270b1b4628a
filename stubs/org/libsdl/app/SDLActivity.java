/*
 * Stand-in for SDL's Android runtime (org.libsdl.app.SDLActivity) together with the game's native
 * code, which are not available here. It keeps only the members that NsmbuActivity and
 * TouchControls use: it loads the libraries, shows a load failure in a dialog and gives the game a
 * RelativeLayout to live in. No game loop runs.
 */
package org.libsdl.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.File;

public class SDLActivity extends Activity implements View.OnSystemUiVisibilityChangeListener {
    public static SDLActivity mSingleton;
    protected static ViewGroup mLayout;
    public static boolean mBrokenLibraries;
    public static boolean mFullscreenModeActive;

    protected String[] getLibraries() {
        return new String[]{"SDL3", "main"};
    }

    public void loadLibraries() {
        for (String library : getLibraries()) System.loadLibrary(library);
    }

    protected String getMainSharedObject() {
        String[] libraries = getLibraries();
        return new File(getApplicationInfo().nativeLibraryDir,
                "lib" + libraries[libraries.length - 1] + ".so").getPath();
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        try {
            loadLibraries();
            mBrokenLibraries = false;
        } catch (UnsatisfiedLinkError | Exception e) {
            mBrokenLibraries = true;
            new AlertDialog.Builder(this)
                    .setMessage(e.getMessage())
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                    .show();
            return;
        }
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
    }

    @Override
    protected void onDestroy() {
        if (mSingleton == this) mSingleton = null;
        super.onDestroy();
    }

    /** Hands a touch to the game; with no game running there is no one to receive it. */
    public static void onNativeTouch(int device, int pointer, int action, float x, float y, float pressure) {
    }
}
