package org.evvavo.nsmbu;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * The setup's record files. Jobs live in files/setup/jobs/<id>, and setup/current.json names the
 * selected one. Every record is replaced whole, so a reader never sees half of one.
 */
public final class SetupStore {
    private SetupStore() {}

    private static File root(Context context) {
        return new File(context.getFilesDir(), "setup");
    }

    /** Throws when the file is missing or does not hold a JSON object. */
    public static JSONObject read(File file) throws Exception {
        try (InputStream input = new FileInputStream(file)) {
            return new JSONObject(new String(Bytes.read(input), StandardCharsets.UTF_8));
        }
    }

    /** A temporary file beside the record is synced, then renamed over it. */
    public static void write(File file, JSONObject object) throws IOException {
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("No se puede crear la carpeta " + parent);
        File temporary = new File(parent, file.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(object.toString().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    public static void remove(File file) throws IOException {
        if (!file.delete() && file.exists()) throw new IOException("No se puede borrar " + file);
    }

    /** The selected job's directory, or null when none is selected or it is gone. */
    public static File current(Context context) throws Exception {
        File record = new File(root(context), "current.json");
        if (!record.isFile()) return null;
        File job = new File(root(context), "jobs/" + read(record).getString("job"));
        return job.isDirectory() ? job : null;
    }

    /** Makes a job for the chosen input, selects it and removes the jobs no record names. */
    public static File create(Context context, JSONObject source) throws Exception {
        File root = root(context);
        File job;
        synchronized (SetupJobCleanup.CREATION) {
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            String id = SetupImport.hex(random);
            job = new File(root, "jobs/" + id);
            if (!job.mkdirs()) throw new IOException("No se puede crear la carpeta del trabajo de preparación");
            write(new File(job, "source.json"), source);
            write(new File(root, "current.json"), new JSONObject().put("schema", 1).put("job", id));
        }
        Log.i("nsmbu-setup", SetupJobCleanup.clean(root).summary());
        return job;
    }
}
