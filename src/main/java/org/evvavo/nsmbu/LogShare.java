package org.evvavo.nsmbu;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/** Copia los registros del juego y del setup a la caché y abre la hoja de
compartir del sistema con ellos. */
final class LogShare {
    // Tamaño máximo que se copia de cada registro del juego.
    private static final long LIMIT = 67174400L;

    /**
     * Prepares the logs off the UI thread. A null intent means there were no logs, and a toast
     * says so.
     */
    static void share(Activity activity) {
        // El registro puede pesar decenas de megabytes; se copia fuera del
        // hilo de la interfaz.
        new Thread(() -> {
            try {
                Intent intent = prepare(activity);
                activity.runOnUiThread(() -> {
                    if (intent == null) {
                        Toast.makeText(activity, R.string.log_none, Toast.LENGTH_LONG).show();
                        return;
                    }
                    try {
                        activity.startActivity(
                                Intent.createChooser(intent, activity.getString(R.string.log_chooser)));
                    } catch (Exception e) {
                        Toast.makeText(activity, R.string.log_sheet_failed, Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> Toast
                        .makeText(activity, R.string.log_share_failed, Toast.LENGTH_LONG).show());
            }
        }, "share-game-log").start();
    }

    /** Copia los registros a la carpeta de compartir y devuelve el intent que
    los ofrece. {@code null} si no hay ninguno. */
    static synchronized Intent prepare(Context context) throws IOException {
        // prepare is synchronized because every call writes the same files in crash-share.
        File external = context.getExternalFilesDir(null);
        if (external == null) {
            throw new IOException("El almacenamiento del juego no está disponible");
        }
        File logs = new File(AndroidUserDirectories.config(external), "logs");
        File share = new File(context.getCacheDir(), "crash-share");
        // The folder is reused and copies are overwritten by name. Older copies that are not
        // rebuilt stay on disk, but only the files in uris are offered.
        if (!share.isDirectory() && !share.mkdirs()) {
            throw new IOException("No se puede crear la carpeta para compartir");
        }
        ArrayList<Uri> uris = new ArrayList<>();
        for (String name : new String[]{"nsmbu.log", "nsmbu-previous.log"}) {
            File source = new File(logs, name);
            // Missing or empty logs are skipped and are not attached.
            if (!source.isFile() || source.length() == 0) continue;
            // Se copia como mucho LIMIT bytes y se para antes si el archivo
            // termina.
            File copy = new File(share, name);
            try (FileInputStream in = new FileInputStream(source);
                 FileOutputStream out = new FileOutputStream(copy)) {
                // Keeps the start of the log, not the end. LIMIT is 67174400, which is 64 MiB
                // (67108864) plus one 64 KiB buffer, so a 100 MB log is cut at that size.
                long left = Math.min(source.length(), LIMIT);
                byte[] buffer = new byte[64 * 1024];
                while (left > 0) {
                    // The cast is safe because the value is never above buffer.length (65536).
                    int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                    // If the file shrinks during the copy, the copy stops early.
                    if (read < 0) break;
                    out.write(buffer, 0, read);
                    left -= read;
                }
            }
            // This authority must match the one used for the setup logs below.
            uris.add(FileProvider.getUriForFile(context,
                    context.getPackageName() + ".crashlogs", copy));
        }
        // También se adjunta el final de los registros del setup.
        File install = null;
        // If the install cannot be found, install stays null and is still passed to sources.
        try {
            install = SetupStore.current(context);
        } catch (Exception ignored) {
        }
        for (SetupLogFiles.Piece piece : SetupLogFiles.sources(install)) {
            File copy = new File(share, piece.shareName);
            // Only the last 1 MiB of each setup log is copied.
            SetupLogFiles.copyTail(piece.file, copy, SetupLogFiles.TAIL);
            uris.add(FileProvider.getUriForFile(context,
                    context.getPackageName() + ".crashlogs", copy));
        }
        if (uris.isEmpty()) return null;

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The ClipData carries every URI, so the read grant reaches all of them and not only
        // EXTRA_STREAM.
        ClipData clip = ClipData.newRawUri("Game log", uris.get(0));
        for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
        intent.setClipData(clip);
        return intent;
    }
}
