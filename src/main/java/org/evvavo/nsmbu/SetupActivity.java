/*
 * Either opens the game screen at once or shows a setup screen built entirely in code. onCreate
 * skips setup only when it was not asked for, a game is ready (an activated on-device game or a
 * ready PC folder), and no rebuild is pending. Otherwise each button starts a document picker.
 * onActivityResult handles the picked document on a background thread: it copies a PC game,
 * creates a new job for an input, or attaches a key or update to the current job. The work itself
 * runs in SetupService. This screen only reads the current job's record files once a second and
 * shows them, and the reason field links that redraw to the continue-anyway button.
 */
package org.evvavo.nsmbu;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

/**
 * Abre el juego si ya está listo; si no, es la pantalla de preparación: el juego copiado desde una
 * computadora, o la entrada con la que se prepara en el dispositivo, sus claves, el avance y los
 * controles de la preparación.
 */
public class SetupActivity extends Activity {
    /**
     * onActivityResult routes by number: PICK_PC is tested first, anything up to PICK_ARCHIVE
     * counts as an input, and anything above it as a key or update. The three input kinds must
     * therefore stay between PICK_PC and PICK_ARCHIVE.
     */
    private static final int PICK_PC = 1, PICK_FOLDER = 2, PICK_IMAGE = 3, PICK_ARCHIVE = 4,
            PICK_DISC_KEY = 5, PICK_COMMON_KEY = 6, PICK_UPDATE = 7;

    private final Handler main = new Handler(Looper.getMainLooper());
    private TextView status, message;
    private Button continueAnyway;
    /**
     * Reset to null on every redraw and set only from a paused job's reason. The continue-anyway
     * button reads it when clicked: "heat" sends CONTINUE_HEAT and any other value sends
     * CONTINUE_BATTERY.
     */
    private String reason;
    /** Redraws the current job's state once a second while the screen is shown. */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            showState();
            // Rescheduling itself is what keeps the loop going; onPause removing the callback is
            // the only thing that ends it.
            main.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup can be forced by the intent extra or by the stored show_setup flag; play() clears
        // that flag.
        boolean asked = getIntent().getBooleanExtra("org.evvavo.nsmbu.SHOW_SETUP", false)
                || getSharedPreferences("setup", MODE_PRIVATE).getBoolean("show_setup", false);
        if (!asked && (AndroidGame.selected(this) != null || PcGameFolder.ready(this))
                && !AndroidGame.needsRebuild(this)) {
            play();
            return;
        }
        // status and message are created only on this path, so the methods that use them run only
        // after onCreate reaches this point.
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        message = new TextView(this);
        column.addView(status);
        column.addView(message);
        button(column, R.string.setup_play, this::play);
        button(column, R.string.setup_pc_route, () -> pick(PICK_PC, Intent.ACTION_OPEN_DOCUMENT_TREE));
        TextView choose = new TextView(this);
        choose.setText(R.string.setup_choose);
        column.addView(choose);
        button(column, R.string.setup_kind_folder, () -> pick(PICK_FOLDER, Intent.ACTION_OPEN_DOCUMENT_TREE));
        button(column, R.string.setup_kind_image, () -> pick(PICK_IMAGE, Intent.ACTION_OPEN_DOCUMENT));
        button(column, R.string.setup_kind_wua, () -> pick(PICK_ARCHIVE, Intent.ACTION_OPEN_DOCUMENT));
        button(column, R.string.setup_disc_key, () -> pick(PICK_DISC_KEY, Intent.ACTION_OPEN_DOCUMENT));
        button(column, R.string.setup_common_key, () -> pick(PICK_COMMON_KEY, Intent.ACTION_OPEN_DOCUMENT));
        button(column, R.string.setup_update, () -> pick(PICK_UPDATE, Intent.ACTION_OPEN_DOCUMENT_TREE));
        button(column, R.string.setup_start, this::start);
        button(column, R.string.setup_pause, () -> SetupService.start(this, SetupService.PAUSE));
        button(column, R.string.setup_resume, () -> SetupService.start(this, SetupService.RESUME));
        // The button is kept in a field so showState can hide it unless the current reason allows
        // an override.
        continueAnyway = button(column, R.string.setup_continue_anyway, () -> SetupService.start(this,
                "heat".equals(reason) ? SetupService.CONTINUE_HEAT : SetupService.CONTINUE_BATTERY));
        button(column, R.string.setup_share_log, () -> LogShare.share(this));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);
        // Runs after the views exist because its error path writes to message.
        recover();
    }

    private Button button(LinearLayout column, int label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(view -> action.run());
        column.addView(button);
        return button;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing the callback first keeps a second resume from starting a second loop, which
        // would redraw twice as often.
        main.removeCallbacks(refresh);
        main.post(refresh);
    }

    @Override
    protected void onPause() {
        main.removeCallbacks(refresh);
        super.onPause();
    }

    private void play() {
        // Clears the forced-setup flag so the next launch can go straight to the game. finish()
        // keeps Back from returning to setup.
        getSharedPreferences("setup", MODE_PRIVATE).edit().remove("show_setup").apply();
        startActivity(new Intent(this, NsmbuActivity.class));
        finish();
    }

    /** Un job que quedó en marcha vuelve a arrancar si la política lo permite. */
    private void recover() {
        try {
            File job = SetupStore.current(this);
            if (job == null) return;
            File host = new File(job, "host.json");
            // Stays null when host.json is missing or unreadable, and the policy receives that as
            // a known-state flag.
            String state = null;
            try {
                state = SetupStore.read(host).getString("state");
            } catch (Exception unreadable) {
            }
            // A job that another owner holds may still be working in its private folder.
            SetupJobCleanup.Hold hold = SetupJobCleanup.hold(job);
            // The hold is taken only to probe the job and is released at once; what the policy
            // receives is whether it came back null.
            if (hold != null) hold.close();
            // Even when the policy allows it, a complete job restarts only if the installed app
            // version differs from the one the game was activated under.
            if (SetupRecoveryPolicy.shouldStart(state, hold == null, host.isFile(), state != null)
                    && (!"complete".equals(state) || AndroidGame.needsRebuild(this))) {
                SetupService.start(this, null);
            }
        } catch (Exception e) {
            message.setText(e.getMessage());
        }
    }

    private void pick(int request, String action) {
        Intent intent = new Intent(action);
        // Only single-document picks need CATEGORY_OPENABLE and a type; tree picks take neither.
        if (action.equals(Intent.ACTION_OPEN_DOCUMENT)) intent.addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        for (Map.Entry<String, Object> extra : SetupPicker.extras(action.equals(Intent.ACTION_OPEN_DOCUMENT)).entrySet()) {
            // SetupPicker values must be Boolean or String. Booleans become boolean extras, and
            // every other value is cast to String and parsed as a Uri.
            if (extra.getValue() instanceof Boolean) intent.putExtra(extra.getKey(), (boolean) extra.getValue());
            else intent.putExtra(extra.getKey(), Uri.parse((String) extra.getValue()));
        }
        startActivityForResult(intent, request);
    }

    private void start() {
        try {
            File job = SetupStore.current(this);
            if (job == null) {
                message.setText(R.string.setup_err_choose);
                return;
            }
            JSONObject source = SetupStore.read(new File(job, "source.json"));
            // optString gives "" for a missing key. An image source with disc_uri set but no
            // common_uri therefore stops here, and the service is not started.
            if (source.getString("kind").equals("image")
                    && (source.optString("disc_uri").isEmpty() || source.optString("common_uri").isEmpty())) {
                message.setText(R.string.setup_err_keys_image);
                return;
            }
            // From Android 13 on, notification permission is requested, but the service starts
            // without waiting for the answer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
            SetupService.start(this, null);
        } catch (Exception e) {
            message.setText(e.getMessage());
        }
    }

    private void show(String text) {
        // Background threads call this, so the text is set on the UI thread.
        runOnUiThread(() -> message.setText(text));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty pick changes nothing.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // Listing and copying documents is slow, so it runs off the UI thread.
        new Thread(() -> {
            try {
                if (requestCode == PICK_PC) copyPcGame(uri);
                else if (requestCode <= PICK_ARCHIVE) chooseInput(requestCode, uri);
                else chooseFile(requestCode, uri);
            } catch (Exception e) {
                show(e.getMessage());
            }
        }, "setup-choice").start();
    }

    private void copyPcGame(Uri uri) throws Exception {
        String document = DocumentsContract.getTreeDocumentId(uri);
        SetupFolderCheck.Result checked = SetupImport.checkFolder(this, uri, document);
        if (!checked.usable()) {
            show(checked.message());
            return;
        }
        PcGameFolder.saveSource(this, uri, document);
        show(getString(R.string.setup_copying));
        // Only errors from the copy itself get the "failed" prefix. Errors from the check or
        // saveSource reach the thread's catch and show their raw message.
        try {
            PcGameFolder.copySaved(this, new SetupImport.Control() {
                // An empty checkpoint means this copy cannot be paused or stopped from here.
                @Override
                public void checkpoint() {
                }

                @Override
                public void progress(long done, long total, int files, int totalFiles) {
                    show(getString(R.string.setup_copy_progress, files, totalFiles));
                }
            });
            show(getString(R.string.setup_pc_ready));
        } catch (Exception e) {
            show(getString(R.string.setup_failed) + ": " + e.getMessage());
        }
    }

    private void chooseInput(int request, Uri uri) throws Exception {
        // A persistable grant keeps the document readable after this activity ends, when the
        // service uses it.
        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        JSONObject source = new JSONObject().put("schema", 1).put("uri", uri.toString())
                .put("kind", request == PICK_FOLDER ? "folder" : request == PICK_IMAGE ? "image" : "archive");
        if (request == PICK_FOLDER) {
            String document = DocumentsContract.getTreeDocumentId(uri);
            SetupFolderCheck.Result checked = SetupImport.checkFolder(this, uri, document);
            if (!checked.usable()) {
                show(checked.message());
                return;
            }
            source.put("document", document);
        }
        // Each input choice makes and selects a new job. Keys and updates attach to the current
        // job, so they must be chosen after the input.
        SetupStore.create(this, source);
        show(getString(R.string.setup_selected));
    }

    private void chooseFile(int request, Uri uri) throws Exception {
        File job = SetupStore.current(this);
        if (job == null) {
            show(getString(R.string.setup_err_choose));
            return;
        }
        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (request == PICK_UPDATE) {
            SetupImport.selectUpdate(job, uri, DocumentsContract.getTreeDocumentId(uri));
            show(getString(R.string.setup_update_ready));
            return;
        }
        // Every non-update code other than PICK_DISC_KEY is the common key.
        String role = request == PICK_DISC_KEY ? "disc" : "common";
        File host = new File(job, "host.json");
        boolean lost = accessMissing(job, host.isFile() ? SetupStore.read(host) : new JSONObject());
        SetupImport.selectKey(this, job, role, uri);
        // Reports "access restored" only when a key's access was missing before this choice and no
        // longer is; otherwise it confirms the chosen key.
        lost = lost && !accessMissing(job, host.isFile() ? SetupStore.read(host) : new JSONObject());
        show(getString(lost ? R.string.setup_access_restored
                : role.equals("disc") ? R.string.setup_disc_key_ready : R.string.setup_common_key_ready));
    }

    /**
     * The job failed for a key it lost access to, or a key's access is marked as lost, and no new
     * choice of that key waits for the next run.
     */
    private static boolean accessMissing(File job, JSONObject host) throws Exception {
        for (String role : new String[]{"disc", "common"}) {
            // Example: host {"state":"failed","error":<Missing("common") message>} with no common
            // replacement file gives true; once selectKey leaves a replacement file for that role,
            // it gives false.
            if ((SetupKeyAccess.failed(job, role) || (host.optString("state").equals("failed")
                    && new SetupKeyAccess.Missing(role).getMessage().equals(host.optString("error"))))
                    && !SetupImport.keyReplacement(job, role).isFile()) return true;
        }
        return false;
    }

    /** El estado del trabajo actual, leído de sus archivos. */
    private void showState() {
        String text;
        // Clearing the reason first hides the continue-anyway button as soon as the job leaves the
        // paused state.
        reason = null;
        try {
            File job = SetupStore.current(this);
            File hostFile = job == null ? null : new File(job, "host.json");
            if (job == null) {
                text = getString(R.string.setup_welcome);
            } else if (!hostFile.isFile()) {
                text = getString(R.string.setup_selected);
            } else {
                JSONObject host = SetupStore.read(hostFile);
                String state = host.getString("state");
                if (state.equals("paused")) {
                    reason = host.optString("reason");
                    text = SetupPolicy.description(reason, -1, -1, this::getString);
                } else if (state.equals("failed")) {
                    text = getString(R.string.setup_failed) + ": " + host.optString("error");
                } else if (state.equals("importing") && new File(job, "import-progress.json").isFile()) {
                    JSONObject progress = SetupStore.read(new File(job, "import-progress.json"));
                    text = getString(R.string.setup_copy_progress, progress.getInt("complete"), progress.getInt("files"));
                } else if (state.equals("running") && new File(job, "state.json").isFile()) {
                    JSONObject build = SetupStore.read(new File(job, "state.json"));
                    JSONObject last = build.optJSONObject("last_event");
                    // A label of 0 means no recorded event or an unknown stage, and the generic
                    // "working" text is used instead.
                    int label = last == null ? 0 : SetupPresentation.stageLabel(last.optString("stage"));
                    text = getString(label != 0 ? label : R.string.setup_working);
                    JSONObject compile = build.optJSONObject("compile");
                    // compileProgress may return null, and then only the stage line is shown.
                    String progress = compile == null ? null : SetupPolicy.compileProgress(build.optString("state"),
                            compile.optInt("completed"), compile.optInt("in_progress"), compile.optInt("total"),
                            compile.optLong("seconds_remaining", -1), this::getString);
                    if (progress != null) text += "\n" + progress;
                } else if (state.equals("complete")) {
                    text = getString(R.string.setup_ready);
                } else {
                    text = getString(R.string.setup_preparing);
                }
                if (SetupPresentation.showUpdate(host.optBoolean("updating"), state)) {
                    text = getString(R.string.setup_updating) + " · " + text;
                }
                if (accessMissing(job, host)) text += "\n" + getString(R.string.setup_access_missing);
            }
        } catch (Exception e) {
            // Any unreadable record shows its exception message in place of the state.
            text = e.getMessage();
        }
        status.setText(text);
        continueAnyway.setVisibility(SetupPolicy.overridable(reason) ? View.VISIBLE : View.GONE);
    }
}
