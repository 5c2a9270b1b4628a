package org.evvavo.nsmbu;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** La carpeta de la partida y los ZIP que la traen. */
final class SaveFiles {
    private SaveFiles() {}

    /** save/ dentro del almacenamiento externo de la app. */
    static File saveDir(Context context) {
        return new File(context.getExternalFilesDir(null), "save");
    }

    /**
     * The prefix of the save folder in the ZIP: "save/" at the top, or "X/save/" when X is the
     * only top folder. null when there is none, it holds no file, or a name is absolute or has a
     * ".." part.
     */
    static String saveRoot(InputStream input) throws IOException {
        Set<String> tops = new HashSet<>();
        Set<String> files = new HashSet<>();
        ZipInputStream zip = new ZipInputStream(input);
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
            String name = entry.getName();
            if (new File(name).isAbsolute() || Arrays.asList(name.split("/")).contains("..")) return null;
            tops.add(name.split("/")[0]);
            if (!entry.isDirectory()) files.add(name);
        }
        String root = tops.size() == 1 && !tops.contains("save") ? tops.iterator().next() + "/save/" : "save/";
        for (String file : files) if (file.startsWith(root)) return root;
        return null;
    }

    /** Writes the entries under root into dir, without the prefix; an entry may not leave dir. */
    static void unzip(InputStream input, String root, File dir) throws IOException {
        String inside = dir.getCanonicalPath() + File.separator;
        ZipInputStream zip = new ZipInputStream(input);
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
            String name = entry.getName();
            if (!name.startsWith(root) || name.equals(root)) continue;
            File output = new File(dir, name.substring(root.length()));
            if (!output.getCanonicalPath().startsWith(inside))
                throw new IOException("El ZIP tiene una ruta que sale de la carpeta: " + name);
            if (entry.isDirectory()) {
                output.mkdirs();
                continue;
            }
            output.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(output)) {
                byte[] buffer = new byte[65536];
                for (int read; (read = zip.read(buffer)) != -1;) out.write(buffer, 0, read);
            }
        }
    }

    /** Fecha y hora local que se ordena bien, para el nombre de la copia de seguridad. */
    static String stamp() {
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
    }

    /** Borra un archivo o una carpeta con todo lo que tiene; si no existe, no hace nada. */
    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }

    /**
     * Ends the game's process (the app's main one) before its save folder is replaced. The stop is
     * announced first, so it is not offered later as a crash.
     */
    static void stopGame(Context context) {
        ActivityManager manager = context.getSystemService(ActivityManager.class);
        if (manager == null || manager.getRunningAppProcesses() == null) return;
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (!process.processName.equals(context.getPackageName())) continue;
            SystemExitReports.expectStop(context, process.pid);
            Process.killProcess(process.pid);
        }
    }
}
