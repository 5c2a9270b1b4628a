/*
 * Checks that an installed resource tree under a root matches a zip archive exactly: the same
 * files byte for byte, the expected directories, no symbolic links and nothing extra. It also
 * reads a one-byte completion marker. matches streams the entries and collects their canonical
 * paths. It throws IOException on absolute, dot-segment or duplicate names, and returns false on
 * any path outside the root, a type mismatch or a content difference. inventory then walks the
 * disk and rejects anything not collected. Control.checkpoint is called before and throughout the
 * work, so the caller can abort it by throwing.
 */
package org.evvavo.nsmbu;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class ResourceVerifier {

    interface Control {
        void checkpoint() throws Exception;
    }

    /**
     * True only when the marker is a regular, non-link file exactly one byte long whose byte is 1.
     */
    static boolean complete(File root) throws IOException {
        File marker = new File(root, "complete");
        if (Files.isSymbolicLink(root.toPath()) ||
            Files.isSymbolicLink(marker.toPath()) ||
            !marker.isFile() || marker.length() != 1)
            return false;

        try (InputStream input = new FileInputStream(marker)) {
            return input.read() == 1;
        }
    }

    static boolean matches(InputStream source, File root, boolean withMarker,
                           Control control) throws Exception {
        control.checkpoint();
        if (!root.isDirectory() || Files.isSymbolicLink(root.toPath()))
            return false;

        String rootPath = root.getCanonicalPath();
        // The trailing separator stops a sibling such as root "res" from accepting "res2/x".
        String rootPrefix = rootPath + File.separator;
        Set<String> files = new HashSet<>();
        Set<String> directories = new HashSet<>();
        directories.add(rootPath);

        // The actual buffer matches the size of expected so that a whole chunk can be compared.
        byte[] expected = new byte[1024 * 64];
        byte[] actual = new byte[expected.length];

        try (ZipInputStream archive = new ZipInputStream(source)) {
            ZipEntry entry;
            while ((entry = archive.getNextEntry()) != null) {
                control.checkpoint();
                String name = entry.getName();
                if (new File(name).isAbsolute())
                    throw new IOException("La ruta de recursos incluida no es válida");
                // Empty parts, as in "a//b", are allowed.
                for (String part : name.split("/"))
                    if (part.equals("..") || part.equals("."))
                        throw new IOException("La ruta de recursos incluida no es válida");

                File file = new File(root, name);
                String filePath = file.getCanonicalPath();
                // A name that resolves outside the root, for example through a linked parent,
                // returns false instead of throwing.
                if (!filePath.startsWith(rootPrefix))
                    return false;
                if (Files.isSymbolicLink(file.toPath()))
                    return false;

                // Every parent directory inside the root counts as expected.
                File parent = file.getParentFile();
                // For "a/b/c.txt" this adds root/a and root/a/b. It stops at the root, whose path
                // lacks the trailing separator.
                while (parent != null) {
                    String parentPath = parent.getCanonicalPath();
                    if (!parentPath.startsWith(rootPrefix)) break;
                    directories.add(parentPath);
                    parent = parent.getParentFile();
                }

                if (entry.isDirectory()) {
                    directories.add(filePath);
                    if (!file.isDirectory()) return false;
                    continue;
                }

                if (!files.add(filePath))
                    throw new IOException("Hay una ruta de recursos incluida duplicada");
                if (!file.isFile()) return false;

                try (InputStream installed = new FileInputStream(file)) {
                    int read;
                    // archive.read returns -1 at the end of the current entry. The inner loop
                    // fills actual to the same count because installed.read may return fewer
                    // bytes.
                    while ((read = archive.read(expected)) != -1) {
                        control.checkpoint();
                        int offset = 0;
                        while (offset < read) {
                            control.checkpoint();
                            int copied = installed.read(actual, offset, read - offset);
                            if (copied == -1)
                                return false;
                            offset += copied;
                        }
                        for (int index = 0; index < read; index++)
                            if (expected[index] != actual[index]) return false;
                    }
                    // The installed file must end where the archive entry ends.
                    if (installed.read() != -1) return false;
                }
            }
        }

        // The marker counts as an expected file, so inventory does not reject it as extra.
        if (withMarker)
            files.add(new File(root, "complete").getCanonicalPath());
        return inventory(root, files, directories, control);
    }

    /**
     * Recursively requires every child on disk to be a non-link file or directory that the archive
     * named. listFiles returning null, for a non-directory or an I/O error, fails the check.
     * Missing files were already caught in matches.
     */
    private static boolean inventory(File directory, Set<String> files,
                                     Set<String> directories, Control control) throws Exception {
        control.checkpoint();
        File[] children = directory.listFiles();
        if (children == null) return false;
        for (File child : children) {
            control.checkpoint();
            if (Files.isSymbolicLink(child.toPath())) return false;
            String path = child.getCanonicalPath();
            if (child.isDirectory()) {
                if (!directories.contains(path) || !inventory(child, files, directories, control))
                    return false;
            } else if (!files.contains(path)) {
                return false;
            }
        }
        return true;
    }
}
