/*
 * Runs the game inside SDL's activity, choosing which native library to load: the APK's bundled
 * libmain.so, or an on-device game that AndroidGame selects by path, optionally with a separate
 * assets folder passed as --game. loadLibraries stores that selection, and getMainSharedObject and
 * getArguments read it afterwards. The static methods reach the running instance through SDL's
 * mSingleton and do nothing, or return 0, when no instance exists. They drive phone rumble, the
 * switch to the setup screen and display refresh-rate queries and requests. The GPU driver picker
 * copies the chosen file into the cache and hands its path to the native installGpuDriver.
 */
package org.evvavo.nsmbu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.libsdl.app.SDLActivity;

public class NsmbuActivity extends SDLActivity {
    /**
     * Request code that lets onActivityResult pick out the driver picker's result and ignore any
     * other.
     */
    private static final int GPU_DRIVER_REQUEST = 4972;
    /**
     * A single Runnable instance is kept so that onSystemUiVisibilityChange can remove a pending
     * reapply before posting a new one.
     */
    private final Runnable reapplyFullScreen = this::applyFullScreen;

    // Vibración del teléfono; se crea en onCreate.
    private volatile PhoneRumble phoneRumble;

    // Juego elegido en el dispositivo, o null si se usa el que trae el APK.
    private AndroidGame.Selection selection;

    /** Hace vibrar el teléfono con la intensidad dada. */
    public static void phoneRumble(int strength) {
        // The call is dropped if the current SDL activity is not this class, or if onCreate has
        // not yet created the rumble. The field is volatile so a reader on another thread sees the
        // write from onCreate.
        if (mSingleton instanceof NsmbuActivity) {
            PhoneRumble rumble = ((NsmbuActivity) mSingleton).phoneRumble;
            if (rumble != null) rumble.update(strength);
        }
    }

    /** Switches to the install screen. */
    public static void openInstaller() {
        if (!(mSingleton instanceof NsmbuActivity)) return;
        NsmbuActivity activity = (NsmbuActivity) mSingleton;
        activity.runOnUiThread(() -> {
            // commit() writes synchronously, so show_setup is already stored when SetupActivity
            // starts and this activity finishes.
            activity.getSharedPreferences("setup", MODE_PRIVATE).edit()
                    .putBoolean("show_setup", true)
                    .commit();
            Intent intent = new Intent(activity, SetupActivity.class);
            intent.putExtra("org.evvavo.nsmbu.SHOW_SETUP", true);
            // NEW_TASK with CLEAR_TOP and SINGLE_TOP reuses a SetupActivity already in the task
            // instead of stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
            activity.finish();
        });
    }

    @Override
    protected String[] getLibraries() {
        // SDL3 is listed before main, so it is loaded first.
        return new String[]{
            "SDL3",
            "main",
        };
    }

    // Sin juego elegido se cargan las bibliotecas del APK; con él, el .so
    // elegido por ruta.
    @Override
    public void loadLibraries() {
        // Stored for getMainSharedObject and getArguments, which read it later.
        selection = AndroidGame.selected(this);
        if (selection == null) {
            // Without a selection the bundled libmain.so must exist. If it is missing, the same
            // error type as a failed load is thrown, carrying a readable message.
            if (!new File(getApplicationInfo().nativeLibraryDir, "libmain.so").isFile()) {
                throw new UnsatisfiedLinkError("El juego todavía no está preparado. Abre la app desde su ícono para prepararlo.");
            }
            super.loadLibraries();
            return;
        }
        // SDL3 still comes from the APK. The game library is loaded by absolute path, which
        // System.load requires.
        System.loadLibrary("SDL3");
        System.load(selection.library.getAbsolutePath());
        Log.i("nsmbu", "Loaded on-device game " + selection.library.getAbsolutePath());
        if (selection.game != null) {
            Log.i("nsmbu", "Selected game assets " + selection.game.getAbsolutePath());
        }
    }

    @Override
    protected String getMainSharedObject() {
        // Points SDL at the selected .so; otherwise SDL's default for the bundled library is used.
        return selection != null ? selection.library.getAbsolutePath()
                : super.getMainSharedObject();
    }

    @Override
    protected String[] getArguments() {
        // Without separate assets the game gets no arguments. With assets at /x/game it gets
        // {"--game", "/x/game"}.
        if (selection == null || selection.game == null) return new String[0];
        return new String[]{"--game", selection.game.getAbsolutePath()};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Las dos carpetas que el usuario llena desde el explorador.
        File baseDirectory = getExternalFilesDir(null);
        // getExternalFilesDir returns null when storage is unavailable; the folders are then
        // skipped rather than failing startup.
        if (baseDirectory != null) {
            new File(baseDirectory, "game").mkdirs();
            new File(baseDirectory, "save").mkdirs();
            Log.i("nsmbu", "game folder: " + new File(baseDirectory, "game"));
        }
        // The folders are created before super.onCreate, which loads the libraries and starts the
        // game.
        super.onCreate(savedInstanceState);
        phoneRumble = new PhoneRumble(this);
        // Mantiene encendida la pantalla mientras el juego corre.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Informa al código nativo del tipo de dispositivo, salvo si las
        // bibliotecas no cargaron.
        if (!mBrokenLibraries) {
            try {
                // publish returns the device class; 1 is logged as a handheld with a fan and any
                // other value as a phone. A missing native symbol only logs a warning.
                int heatGuardDevice = HeatGuardDevice.publish(
                        Build.MANUFACTURER, Build.BRAND, Build.MODEL);
                Log.i("nsmbu", "heat guard device: "
                        + (heatGuardDevice == 1 ? "handheld (fan)" : "phone"));
            } catch (UnsatisfiedLinkError e) {
                Log.w("nsmbu", "heat guard device class not passed: " + e.getMessage());
            }
        }
        // The touch overlay fills the SDL layout and is added only when the libraries loaded,
        // since a broken start shows no game.
        if (mLayout != null && !mBrokenLibraries) {
            mLayout.addView(new TouchControls(this), new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }

        // Solo en un arranque nuevo se ofrecen los informes de fallos.
        if (savedInstanceState == null) {
            // On a recreation, such as a rotation, savedInstanceState is non-null, so the offer is
            // not repeated.
            CrashReports.offer(this);
        }
    }

    /**
     * From API 30 the work is done by SystemBars30. Older versions set or clear the legacy
     * visibility flags; LAYOUT_STABLE is added in fullscreen but not removed when leaving it.
     */
    static void syncSystemBars(Window window) {
        if (window == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SystemBars30.apply(window, mFullscreenModeActive);
            return;
        }
        View decor = window.getDecorView();
        int visibility = decor.getSystemUiVisibility();
        visibility = mFullscreenModeActive
                ? visibility | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                : visibility & ~(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        decor.setSystemUiVisibility(visibility);
    }

    private void applyFullScreen() {
        Window window = getWindow();
        if (window == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Letting the decor stop fitting system windows lets content draw behind the bars in
            // fullscreen.
            window.setDecorFitsSystemWindows(!mFullscreenModeActive);
        }
        if (mFullscreenModeActive) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            // Attributes are rewritten only when the cutout mode is neither SHORT_EDGES nor
            // ALWAYS, so an existing choice is kept.
            if (attributes.layoutInDisplayCutoutMode != WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    && attributes.layoutInDisplayCutoutMode != WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS) {
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(attributes);
            }
        }
        syncSystemBars(window);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rumble is active only between onResume and onPause or onDestroy, so the phone does not
        // vibrate in the background.
        if (phoneRumble != null) phoneRumble.setActive(true);
        applyFullScreen();
    }

    @Override
    protected void onPause() {
        if (phoneRumble != null) phoneRumble.setActive(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (phoneRumble != null) phoneRumble.setActive(false);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) applyFullScreen();
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        super.onSystemUiVisibilityChange(visibility);
        // Bars count as visible when the hide-navigation flag is cleared.
        boolean barsVisible = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
        View decor = getWindow().getDecorView();
        // If the user reveals the bars in fullscreen while focused, they are hidden again after
        // 2000 ms; in every other case the reapply is posted with no delay.
        decor.removeCallbacks(reapplyFullScreen);
        decor.postDelayed(reapplyFullScreen,
                mFullscreenModeActive && barsVisible && hasWindowFocus() ? 2000 : 0);
    }

    // Si el driver se elige tras un fallo, la app se cierra al terminar.
    private boolean driverAfterFailure;

    /**
     * The flag is stored first, and the picker opens on the UI thread, so the method can be called
     * from any thread.
     */
    public void chooseGpuDriver(boolean afterFailure) {
        driverAfterFailure = afterFailure;
        runOnUiThread(() -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*"),
                GPU_DRIVER_REQUEST));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != GPU_DRIVER_REQUEST) return;
        // Copied into a local so the worker thread uses the value from this result even if the
        // field changes later.
        boolean afterFailure = driverAfterFailure;
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            // Cancelling the picker after a failure ends the app; otherwise nothing happens.
            if (afterFailure) endApp();
            return;
        }
        Uri uri = data.getData();
        new Thread(() -> {
            File zip = null;
            String error;
            try {
                // The chosen content Uri is copied to a real file because the native installer
                // takes a path.
                zip = File.createTempFile("gpu-driver-", ".zip", getCacheDir());
                try (InputStream in = getContentResolver().openInputStream(uri);
                     FileOutputStream out = new FileOutputStream(zip)) {
                    // openInputStream can return null, which is turned into a readable error.
                    if (in == null) throw new IOException("No se puede leer el archivo elegido");
                    byte[] buffer = new byte[64 * 1024];
                    long copied = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // The running total is checked before each write. The limit is 536870912
                        // bytes, so a file of exactly that size passes and one more byte fails.
                        copied += read;
                        // Límite de tamaño para que un archivo elegido por
                        // error no llene la caché.
                        if (copied > 512L * 1024 * 1024) {
                            throw new IOException("El ZIP del driver supera los 512 MiB");
                        }
                        out.write(buffer, 0, read);
                    }
                }
                // The native call returns null or an empty string on success and an error message
                // otherwise.
                error = installGpuDriver(zip.getAbsolutePath(), afterFailure);
            } catch (Exception e) {
                // An exception without a message still fails, under its class name.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            } finally {
                // The temporary zip is deleted whether the install succeeded or failed.
                if (zip != null) zip.delete();
            }
            boolean ok = error == null || error.isEmpty();
            String message = error;
            // After a failure the dialog cannot be cancelled and its OK button ends the app.
            // Otherwise it is dismissible, and on success it shows driver_select.
            runOnUiThread(() -> new AlertDialog.Builder(this)
                    .setTitle(ok ? R.string.driver_installed : R.string.driver_failed)
                    .setMessage(ok
                            ? getString(afterFailure
                                    ? R.string.driver_next_start
                                    : R.string.driver_select)
                            : message)
                    .setCancelable(!afterFailure)
                    .setPositiveButton(R.string.ok,
                            afterFailure ? (dialog, which) -> endApp() : null)
                    .show());
        }, "gpu-driver-install").start();
    }

    /**
     * finishAndRemoveTask drops the task from recents, and System.exit then ends the process
     * itself.
     */
    private void endApp() {
        finishAndRemoveTask();
        System.exit(0);
    }

    /** La pantalla del contexto: API 30 o superior la pide al contexto,
    anteriores al WindowManager. */
    static Display displayOf(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return context.getDisplay();
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm != null ? wm.getDefaultDisplay() : null;
    }

    /** Frecuencia en uso, o cero si aún no hay pantalla que consultar. */
    public static float displayRefreshRate() {
        // Before any activity exists, mSingleton is null and the rate is 0.
        Display display = mSingleton != null ? displayOf(mSingleton) : null;
        return display != null ? display.getRefreshRate() : 0f;
    }

    /** Tasa más alta con la que el panel puede funcionar a esta resolución,
    sin tocar la elegida. */
    public static float maxRefreshRate() {
        Display display = mSingleton != null ? displayOf(mSingleton) : null;
        if (display == null) return 0f;
        // Only modes at the current physical resolution count. For example, 1080x2400 at 60, 90
        // and 120 plus 720x1600 at 144 gives 120.
        Display.Mode current = display.getMode();
        float best = display.getRefreshRate();
        for (Display.Mode mode : display.getSupportedModes()) {
            if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                    && mode.getPhysicalHeight() == current.getPhysicalHeight()) {
                best = Math.max(best, mode.getRefreshRate());
            }
        }
        return best;
    }

    /** Pide el modo de pantalla que alcance la frecuencia pedida. 0 quita la
    preferencia de modo. */
    public static void requestRefreshRate(float hz) {
        SDLActivity activity = mSingleton;
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Window window = activity.getWindow();
                Display display = displayOf(activity);
                if (window == null || display == null) return;
                // Mode id 0 clears the window's preferred mode, which is also what hz of 0 or less
                // requests.
                int modeId = 0;
                if (hz > 0f) {
                    // Con tolerancia de un hercio se toma el modo más lento
                    // que alcance, con la misma resolución; si ninguno
                    // alcanza, el más rápido.
                    Display.Mode current = display.getMode();
                    Display.Mode exact = null, fastest = null;
                    for (Display.Mode mode : display.getSupportedModes()) {
                        if (mode.getPhysicalWidth() != current.getPhysicalWidth()
                                || mode.getPhysicalHeight() != current.getPhysicalHeight()) {
                            continue;
                        }
                        if (fastest == null || mode.getRefreshRate() > fastest.getRefreshRate()) {
                            fastest = mode;
                        }
                        // For example, with hz 60 and modes of 59.94, 90 and 120, 59.94 meets 59
                        // and is the slowest, so it is taken. With hz 144 and a highest mode of
                        // 120, none qualifies and 120 is used.
                        if (mode.getRefreshRate() >= hz - 1f
                                && (exact == null || mode.getRefreshRate() < exact.getRefreshRate())) {
                            exact = mode;
                        }
                    }
                    Display.Mode wanted = exact != null ? exact : fastest;
                    if (wanted != null) modeId = wanted.getModeId();
                }
                // Solo se reescriben los atributos si el modo cambia.
                WindowManager.LayoutParams params = window.getAttributes();
                // Returning early avoids a setAttributes call when the mode is already the
                // preferred one.
                if (params.preferredDisplayModeId == modeId) return;
                params.preferredDisplayModeId = modeId;
                window.setAttributes(params);
                Log.i("nsmbu", "display mode " + modeId + " requested for " + hz + " fps");
            }
        });
    }

    private static native String installGpuDriver(String path, boolean afterFailure);
}
