/*
 * Builds the extras for the system document picker. The picker opens at the Download folder of
 * primary shared storage and is asked to show advanced options under both the current and the
 * older extra key.
 */
package org.evvavo.nsmbu;

import java.util.LinkedHashMap;
import java.util.Map;

/** Native SAF picker defaults and their structurally observable Android API strings. */
public final class SetupPicker {
  public static final String EXTRA_SHOW_ADVANCED = "android.provider.extra.SHOW_ADVANCED";
  public static final String EXTRA_SHOW_ADVANCED_LEGACY =
      "android.content.extra.SHOW_ADVANCED";
  public static final String EXTRA_INITIAL_URI = "android.provider.extra.INITIAL_URI";
  public static final String STORAGE_AUTHORITY = "com.android.externalstorage.documents";
  public static final String DOWNLOAD_DOCUMENT = "primary:Download";
  /**
   * Same document ID as DOWNLOAD_DOCUMENT, with the colon percent-encoded as %3A.
   */
  public static final String DOWNLOAD_URI =
      "content://" + STORAGE_AUTHORITY + "/document/primary%3ADownload";

  private SetupPicker() {}

  public static Map<String, Object> extras(boolean legacyOpenDocument) {
    // LinkedHashMap keeps the insertion order for whoever applies the extras.
    Map<String, Object> result = new LinkedHashMap<>();
    result.put(EXTRA_INITIAL_URI, DOWNLOAD_URI);
    result.put(EXTRA_SHOW_ADVANCED, true);
    result.put(EXTRA_SHOW_ADVANCED_LEGACY, true);
    return result;
  }
}
