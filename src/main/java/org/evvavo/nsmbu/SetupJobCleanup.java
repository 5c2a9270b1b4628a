/*
 * Deletes setup job directories under root/jobs that no record names, but only after proving that
 * no other process still owns them. Under the CREATION monitor, clean gathers the IDs named in the
 * top-level record files through referenced, then takes a file lock on each remaining candidate
 * through hold. Deletion through remove happens after the monitor is released, with each directory
 * still under its own lock, and every outcome goes into a Report.
 */
package org.evvavo.nsmbu;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Owner-lock guarded retention for setup job records. */
public final class SetupJobCleanup {
  /** Guards the scan of records against concurrent job creation. */
  public static final Object CREATION = new Object();
  /**
   * Name of the lock file created inside each job directory; referenced skips it along with any
   * other ".lock" file.
   */
  public static final String LOCK = "running.lock";
  /**
   * Exactly 32 lowercase hex characters: matched whole against job directory names, and found
   * anywhere inside record text.
   */
  private static final Pattern ID = Pattern.compile("[0-9a-f]{32}");
  /** Records larger than this are treated as not provably unreferenced. */
  private static final long RECORD_LIMIT = 1024L * 1024L;

  private SetupJobCleanup() {}

  /** Held process lock on one setup-job directory. */
  public static final class Hold implements AutoCloseable {
    public final File job;
    private final FileChannel channel;
    private final FileLock lock;

    /**
     * Only hold creates instances, so a Hold always carries a granted lock.
     */
    private Hold(File job, FileChannel channel, FileLock lock) {
      this.job = job;
      this.channel = channel;
      this.lock = lock;
    }

    /**
     * Releases the lock first; the finally block still closes the channel if release throws.
     */
    @Override
    public void close() throws IOException {
      try {
        lock.release();
      } finally {
        channel.close();
      }
    }
  }

  /** Acquire the owner lock for [job], or return null while another owner holds it. */
  public static Hold hold(File job) throws IOException {
    // Creates a missing job directory, so a caller can take ownership before any job content
    // exists.
    if (!job.isDirectory() && !job.mkdirs())
      throw new IOException("No se puede crear la carpeta del trabajo de preparación");
    FileChannel channel =
        FileChannel.open(
            new File(job, LOCK).toPath(),
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE);
    try {
      // tryLock returns null when another process holds the lock; the channel is then closed below
      // and null is returned.
      FileLock lock = channel.tryLock();
      if (lock != null) return new Hold(job, channel, lock);
    } catch (OverlappingFileLockException alreadyOpenInProcess) {
      // This process owns the directory.
    } catch (IOException | RuntimeException real) {
      // Any other failure closes the channel before rethrowing, so no descriptor is left open.
      channel.close();
      throw real;
    }
    channel.close();
    return null;
  }

  public static final class Report {
    public final List<String> removed = new ArrayList<>();
    public final List<String> running = new ArrayList<>();
    public final List<String> failed = new ArrayList<>();
    public long bytes;
    public String skipped;

    /**
     * Reports whole MiB only: 3,500,000 freed bytes print as 3 MiB. The lists print in
     * List.toString form, such as [a, b].
     */
    public String summary() {
      if (skipped != null) return "Old setup jobs kept: " + skipped;
      String result =
          removed.isEmpty()
              ? "No old setup jobs to remove"
              : "Removed "
                  + removed.size()
                  + " old setup job"
                  + (removed.size() == 1 ? "" : "s")
                  + " "
                  + removed
                  + ", freed "
                  + (bytes / 1_048_576L)
                  + " MiB";
      if (!running.isEmpty()) result += "; kept running " + running;
      if (!failed.isEmpty()) result += "; could not remove " + failed;
      return result;
    }
  }

  /** IDs still named by the bounded records in [root], or null if any record cannot be read. */
  static Set<String> referenced(File root) {
    Set<String> result = new HashSet<>();
    File[] children = root.listFiles();
    // A missing or unlistable root yields an empty set, so no job is kept by reference.
    if (children == null) return result;
    for (File child : children) {
      if (!child.isFile() || child.getName().endsWith(".lock")) continue;
      try {
        // An oversized record returns null instead of being scanned, so clean keeps every job
        // rather than deleting one that such a record might name.
        if (child.length() > RECORD_LIMIT) return null;
        String text =
            new String(Files.readAllBytes(child.toPath()), StandardCharsets.UTF_8);
        Matcher match = ID.matcher(text);
        while (match.find()) result.add(match.group());
      } catch (IOException unreadable) {
        return null;
      }
    }
    return result;
  }

  /**
   * Remove exactly the existing jobs/&lt;id&gt; children not named by a record and safely lockable.
   * The CREATION lock keeps the scan consistent with concurrent job creation.
   */
  public static Report clean(File root) {
    Report report = new Report();
    List<Hold> holds = new ArrayList<>();
    synchronized (CREATION) {
      File[] children = new File(root, "jobs").listFiles();
      // With no jobs directory there is nothing to remove, and the report stays empty.
      if (children == null) return report;
      Set<String> keep = referenced(root);
      if (keep == null) {
        report.skipped = "a setup record cannot be read";
        return report;
      }
      for (File child : children) {
        String id = child.getName();
        if (!ID.matcher(id).matches() || !child.isDirectory()) continue;
        // Symbolic links are never locked or deleted, and referenced IDs are kept.
        if (Files.isSymbolicLink(child.toPath()) || keep.contains(id)) continue;
        try {
          Hold hold = hold(child);
          // A null hold means another process owns the job, so it is reported as running and left
          // alone.
          if (hold == null) report.running.add(id);
          else holds.add(hold);
        } catch (IOException e) {
          report.failed.add(id + " (" + e.getMessage() + ")");
        }
      }
    }
    // Deletion runs outside the CREATION monitor. Each held lock keeps its directory owned until
    // try (held) closes it, after remove finishes or fails.
    for (Hold held : holds) {
      String id = held.job.getName();
      try (held) {
        report.bytes += remove(held.job.toPath());
        report.removed.add(id);
      } catch (IOException e) {
        report.failed.add(id + " (" + e.getMessage() + ")");
      }
    }
    return report;
  }

  /** Recursively deletes [target] and returns the bytes of the regular files removed. */
  static long remove(Path target) throws IOException {
    final long[] bytes = {0};
    Files.walkFileTree(
        target,
        new SimpleFileVisitor<Path>() {
          @Override
          public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attrs) {
            // Makes each directory owner-writable before its entries are deleted; the result is
            // not checked.
            directory.toFile().setWritable(true, true);
            return FileVisitResult.CONTINUE;
          }

          @Override
          public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
              throws IOException {
            // walkFileTree does not follow links here, so a symbolic link is deleted as a link and
            // adds no bytes.
            if (attrs.isRegularFile()) bytes[0] += attrs.size();
            Files.delete(file);
            return FileVisitResult.CONTINUE;
          }

          @Override
          public FileVisitResult postVisitDirectory(Path directory, IOException failed)
              throws IOException {
            // Rethrows an error from iterating the directory instead of deleting the directory.
            if (failed != null) throw failed;
            Files.delete(directory);
            return FileVisitResult.CONTINUE;
          }
        });
    return bytes[0];
  }
}
