/*
 * Chooses which setup files may be shared, and copies a bounded tail of a file. sources takes
 * host.json and state.json from the root, plus, for each log name, the newest non-empty copy
 * across the run directories in checkpoints. Every pick must pass add, which requires a non-empty
 * regular file, a safe share name, and a canonical path inside root but outside input that does
 * not end in .key.
 */
package org.evvavo.nsmbu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Bounded, canonical selection of the setup files that may be shared. */
public final class SetupLogFiles {
  public static final long TAIL = 1048576L;
  public static final class Piece {
    public final File file;
    public final String shareName;

    Piece(File file, String shareName) {
      this.file = file;
      this.shareName = shareName;
    }
  }

  private static final String[] STATUS = {"host.json", "state.json"};
  private static final String[] LOGS = {
    "extract.log", "output.log", "translation.log", "compile.log", "link.log"
  };

  private SetupLogFiles() {}

  public static List<Piece> sources(File root) throws IOException {
    List<Piece> result = new ArrayList<>();
    if (root == null || !root.isDirectory()) return result;
    for (String name : STATUS) add(result, root, new File(root, name), "setup-" + name);
    File checkpoints = new File(root, "checkpoints");
    File[] runs = checkpoints.isDirectory() ? checkpoints.listFiles() : null;
    if (runs == null) return result;
    for (String name : LOGS) {
      File newest = null;
      for (File run : runs) {
        if (!run.isDirectory()) continue;
        File candidate = new File(run, name);
        if (!candidate.isFile() || candidate.length() == 0) continue;
        // The >= comparison lets an equally recent copy found later in listing order replace the
        // earlier one.
        if (newest == null || candidate.lastModified() >= newest.lastModified()) {
          newest = candidate;
        }
      }
      if (newest != null) add(result, root, newest, "setup-" + name);
    }
    return result;
  }

  public static void copyTail(File source, File destination, long bytes) throws IOException {
    // Example: a 3,000,000-byte file with bytes set to 1,048,576 gives a skipTarget of 1,951,424,
    // so the notice is followed by the last 1,048,576 bytes. A smaller file is copied whole with
    // no notice.
    long skipTarget = Math.max(0, source.length() - bytes);
    try (FileInputStream input = new FileInputStream(source);
        FileOutputStream output = new FileOutputStream(destination)) {
      if (skipTarget > 0) {
        String notice = "... earlier log omitted (" + skipTarget + " bytes) ...\n";
        output.write(notice.getBytes(StandardCharsets.UTF_8));
        long remaining = skipTarget;
        while (remaining > 0) {
          long skipped = input.skip(remaining);
          // skip may return 0 before the end of file; reading one byte tells progress apart from
          // the end of file.
          if (skipped <= 0) {
            if (input.read() < 0) break;
            skipped = 1;
          }
          remaining -= skipped;
        }
      }
      byte[] buffer = new byte[65_536];
      int count;
      while ((count = input.read(buffer)) >= 0) output.write(buffer, 0, count);
    }
  }

  private static void add(
      List<Piece> result, File root, File file, String shareName)
      throws IOException {
    if (!file.isFile() || file.length() == 0
        || !shareName.matches("setup-[A-Za-z0-9._-]+")) return;
    // The trailing separator stops a sibling such as rootX from passing the prefix test, and
    // excludes root itself.
    String canonicalRoot = root.getCanonicalPath() + File.separator;
    String canonicalFile = file.getCanonicalPath();
    if (!canonicalFile.startsWith(canonicalRoot)) return;
    String relative = canonicalFile.substring(canonicalRoot.length());
    // Anything under input or named .key is never shared, even under a setup- name.
    if (relative.equals("input")
        || relative.startsWith("input" + File.separator)
        || file.getName().endsWith(".key")) return;
    result.add(new Piece(file, shareName));
  }
}
