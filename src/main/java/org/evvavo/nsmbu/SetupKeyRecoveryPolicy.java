package org.evvavo.nsmbu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reviewable setup policies for complete two-key documents and access recovery. */
public final class SetupKeyRecoveryPolicy {
  /**
   * Matches one whole line per key, case-insensitive and multiline: optional quotes, a name such
   * as "disc key" or "wii u common key", "=" or ":", and 32 hex digits with an optional 0x.
   */
  private static final Pattern ENTRY =
      Pattern.compile(
          "(?im)^\\s*[\"']?(wii[ _]+u[ _]+common[ _]+key|common[ _]+key|common|disc[ _]+key|disc)"
              + "[\"']?\\s*[=:]\\s*[\"']?(0x)?[0-9a-f]{32}\\s*[\"']?\\s*$");
  private static final int LIMIT = 4096;
  private static final String[] KEYS = {"disc", "common"};

  private SetupKeyRecoveryPolicy() {}

  public static String other(String role) {
    return role.equals("disc") ? "common" : "disc";
  }

  /** Only the service's current captured reference may be invalidated. */
  public static String[] lostKeys(String role, String currentUri, String otherUri) {
    // When both roles share the same non-empty URI, losing one loses both.
    if (currentUri != null && !currentUri.isEmpty() && currentUri.equals(otherUri)) {
      return new String[] {role, other(role)};
    }
    return new String[] {role};
  }

  /** Clearing one reference intentionally breaks the pair invariant; restore it as a unit. */
  public static String[] replacementKeys(
      String role,
      boolean multiKeyDocument,
      String oldUri,
      String otherUri,
      boolean oldLost,
      boolean otherLost) {
    boolean sharedUriLost =
        oldLost
            && oldUri != null
            && !oldUri.isEmpty()
            && oldUri.equals(otherUri);
    // A document holding both keys resets both roles when the other is unset, shares the lost old
    // URI, or is lost too.
    if (multiKeyDocument && (otherUri == null || otherUri.isEmpty()
        || sharedUriLost || otherLost)) {
      return new String[] {role, other(role)};
    }
    return new String[] {role};
  }

  public static boolean isMultiKeyDocument(InputStream input) throws IOException {
    ByteArrayOutputStream collected = new ByteArrayOutputStream();
    byte[] buffer = new byte[LIMIT];
    for (;;) {
      // Read one beyond the limit to distinguish exactly 4096 from truncated >4096.
      int wanted = Math.min(buffer.length, LIMIT + 1 - collected.size());
      int count = input.read(buffer, 0, wanted);
      if (count == -1) break;
      collected.write(buffer, 0, count);
      // Input over 4096 bytes is never a multi-key document, and the rest is not read.
      if (collected.size() > LIMIT) return false;
    }
    String text = new String(collected.toByteArray(), StandardCharsets.UTF_8);
    // A leading byte-order mark is dropped so the first line can match.
    if (text.startsWith("\uFEFF")) text = text.substring(1);
    Matcher match = ENTRY.matcher(text);
    boolean common = false;
    boolean disc = false;
    while (match.find()) {
      // Any matched name containing "common" counts as the common key; every other name counts as
      // disc.
      if (match.group(1).toLowerCase().contains("common")) common = true;
      else disc = true;
    }
    // At least one entry of each kind is required.
    return disc && common;
  }

  /** Opens the key with the given role. */
  public interface Opener<T> {
    T open(String role) throws Exception;
  }

  /** Open both slots; if any open fails, closing every successful descriptor is mandatory. */
  public static <T extends AutoCloseable> Map<String, T> openBoth(Opener<T> opener)
      throws Exception {
    Map<String, T> opened = new LinkedHashMap<>();
    try {
      IOException failed = null;
      for (String role : KEYS) {
        try {
          opened.put(role, opener.open(role));
        } catch (IOException missing) {
          // Only the first IOException is kept, and the other role is still tried; any other
          // exception leaves the loop at once.
          if (failed == null) failed = missing;
        }
      }
      if (failed != null) throw failed;
      return opened;
    } catch (Throwable failure) {
      // Descriptors already opened are closed before rethrowing; close errors are ignored so the
      // original failure propagates.
      for (AutoCloseable descriptor : opened.values()) {
        try {
          descriptor.close();
        } catch (Exception ignored) {
        }
      }
      throw failure;
    }
  }
}
