package org.evvavo.nsmbu;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;

/** The compiler toolchain that the APK ships in its assets as toolchain.zip. */
final class AndroidToolchain {
    private AndroidToolchain() {}

    static JSONObject prepare(Context context, ResourceVerifier.Control control) throws Exception {
        return new JSONObject().put("path", install(context, "toolchain.zip", control).getPath())
                .put("identity", EmbeddedPython.checksum(context, "toolchain.zip", control));
    }

    /**
     * Installs a bundled archive into the files dir folder of the same name. An installed folder
     * that is complete and matches the archive is kept; otherwise it is emptied and extracted
     * again, and the one-byte "complete" marker is written last.
     */
    static File install(Context context, String asset, ResourceVerifier.Control control) throws Exception {
        File folder = new File(context.getFilesDir(), asset.substring(0, asset.lastIndexOf('.')));
        try (InputStream archive = context.getAssets().open(asset)) {
            if (ResourceVerifier.complete(folder) && ResourceVerifier.matches(archive, folder, true, control)) return folder;
        }
        if (folder.exists()) SetupJobCleanup.remove(folder.toPath());
        if (!folder.mkdirs()) throw new IOException("No se puede crear la carpeta " + folder);
        control.checkpoint();
        try (InputStream archive = context.getAssets().open(asset)) {
            SaveFiles.unzip(archive, "", folder);
        }
        Files.write(new File(folder, "complete").toPath(), new byte[]{1});
        return folder;
    }
}
