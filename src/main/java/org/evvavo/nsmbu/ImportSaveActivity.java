package org.evvavo.nsmbu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** Abre el explorador para elegir el ZIP de la partida y lo importa sin
mostrar otra interfaz. Todo el trabajo se hace en un hilo, sin bloquear la UI. */
public class ImportSaveActivity extends Activity {
    /**
     * Request code checked in onActivityResult; any other result only finishes the activity.
     */
    private static final int PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picker opens at once and the activity shows nothing else; it finishes only after the
        // import is done or the picker is cancelled. A recreated activity keeps the picker it opened.
        if (savedInstanceState != null) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES,
                new String[]{"application/zip", "application/x-zip-compressed"});
        startActivityForResult(intent, PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling, or any other result, closes the activity without a message.
        if (requestCode != PICK || resultCode != RESULT_OK || data == null
                || data.getData() == null) {
            finish();
            return;
        }
        Uri uri = data.getData();
        new Thread(() -> {
            // Mensaje final que se muestra cuando el hilo termina.
            String message;
            try {
                // Primero se comprueba que el ZIP contenga una partida; si
                // no, no se toca nada.
                String saveRoot;
                // The URI is opened twice, once to check and once to extract, because a stream can
                // be read only once.
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    saveRoot = SaveFiles.saveRoot(in);
                }
                if (saveRoot == null) {
                    message = getString(R.string.save_not_a_save);
                } else {
                    // Se cierra el juego antes de tocar la carpeta de la partida.
                    SaveFiles.stopGame(this);
                    File saveDir = SaveFiles.saveDir(this);
                    // The backup is a sibling of the save folder, so renameTo stays within one
                    // parent directory.
                    File backup = new File(saveDir.getParentFile(),
                            "save-backup-" + SaveFiles.stamp());
                    // Se aparta la carpeta actual, sin borrarla todavía: si
                    // algo falla más adelante, se podrá deshacer con el backup.
                    if (saveDir.exists() && !saveDir.renameTo(backup)) {
                        throw new IOException("no se puede conservar la partida actual");
                    }
                    try {
                        try (InputStream in = getContentResolver().openInputStream(uri)) {
                            saveDir.mkdirs();
                            SaveFiles.unzip(in, saveRoot, saveDir);
                        }
                    } catch (Exception e) {
                        // Deshace: borra lo recién extraído (si algo se llegó a
                        // escribir) y recupera la partida original del backup.
                        SaveFiles.deleteTree(saveDir);
                        // If there was no save folder before, there is no backup, and a failed
                        // import leaves no save folder.
                        if (backup.exists()) backup.renameTo(saveDir);
                        throw e;
                    }
                    // The backup is kept after a successful import, and its name goes into the
                    // message.
                    message = getString(R.string.save_imported, backup.getName());
                }
            } catch (Exception e) {
                message = getString(R.string.save_import_failed, e.getMessage());
            }
            // An effectively final copy, so the lambda can capture it.
            final String shown = message;
            runOnUiThread(() -> {
                Toast.makeText(this, shown, Toast.LENGTH_LONG).show();
                finish();
            });
        }).start();
    }
}
