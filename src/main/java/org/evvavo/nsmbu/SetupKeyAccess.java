/*
 * Opens a read-only descriptor for the disc or common key of one job, and records when access to a
 * chosen key is lost. open prefers a legacy copy at input/<role>.key; otherwise it resolves the
 * role's URI from source.json through the ContentResolver. A denied, missing or unparsable
 * reference marks the lost roles in key-access.json and throws Missing, while a successful open
 * clears that role's mark. cleanupCompleted drops both legacy key references and their files once
 * host.json reports complete.
 */
package org.evvavo.nsmbu;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/** Guarded access to captured keys plus local, bounded access-loss invalidation. */
public final class SetupKeyAccess {
  public static final class Missing extends IOException {
    /**
     * Any role other than "disc" is named Common in the message.
     */
    Missing(String role) {
      super(
          (role.equals("disc") ? "Disc" : "Common")
              + " key: choose the key again. Access to the selected file was lost.");
    }
  }

  private SetupKeyAccess() {}

  static File legacyFile(File job, JSONObject input, String role) throws Exception {
    String relativePath = input.optString(role + "_key");
    // optString gives an empty string for an absent entry, which means there is no legacy copy.
    if (relativePath.isEmpty()) return null;
    // Only the exact paths input/disc.key or input/common.key are accepted.
    if (!relativePath.equals("input/" + role + ".key")) {
      throw new IOException("El destino de la clave privada no es válido");
    }
    File candidate = new File(job, relativePath);
    // Rejects a candidate whose canonical path differs from the job's canonical directory plus the
    // relative path, as when a path component resolves through a link.
    if (!candidate.getCanonicalPath().equals(new File(job.getCanonicalFile(), relativePath).getPath())) {
      throw new IOException("El destino de la clave privada no es válido");
    }
    // An accepted path that is not a regular file returns null, so open falls back to the URI.
    return candidate.isFile() ? candidate : null;
  }

  public static ParcelFileDescriptor open(
      Context context, File job, JSONObject record, String role) throws Exception {
    JSONObject input = record.getJSONObject("input");
    File legacy = legacyFile(job, input, role);
    if (legacy != null) {
      return ParcelFileDescriptor.open(legacy, ParcelFileDescriptor.MODE_READ_ONLY);
    }
    File sourceFile = new File(job, "source.json");
    // Without source.json the URI is empty, which takes the failure path below.
    JSONObject source =
        sourceFile.isFile() ? SetupStore.read(sourceFile) : new JSONObject();
    String uriText = source.optString(role + "_uri");
    ParcelFileDescriptor descriptor;
    try {
      if (uriText.isEmpty()) throw new IOException("No hay ninguna clave elegida");
      descriptor = context.getContentResolver().openFileDescriptor(Uri.parse(uriText), "r");
      if (descriptor == null) throw new IOException("No hay ningún descriptor de clave");
    } catch (SecurityException | IOException | IllegalArgumentException denied) {
      File marker = new File(job, "key-access.json");
      // A new marker starts with schema 1; an existing marker keeps its other entries.
      JSONObject state = marker.isFile() ? SetupStore.read(marker) : new JSONObject().put("schema", 1);
      String otherUri = source.optString(SetupKeyRecoveryPolicy.other(role) + "_uri");
      // Mark every key whose captured reference is lost and that has no legacy copy.
      for (String lost : SetupKeyRecoveryPolicy.lostKeys(role, uriText, otherUri)) {
        // A lost key that still has a legacy copy is not marked.
        if (legacyFile(job, input, lost) == null) state.put(lost, true);
      }
      // The marker is written before Missing is thrown, so failed reports the loss later.
      SetupStore.write(marker, state);
      throw new Missing(role);
    }
    // A successful open clears this role's earlier access failure; if that fails, the key is not
    // lost and the descriptor is closed.
    try {
      clearFailure(job, role);
    } catch (Exception e) {
      descriptor.close();
      throw e;
    }
    return descriptor;
  }

  public static boolean failed(File job, String role) throws Exception {
    File marker = new File(job, "key-access.json");
    return marker.isFile() && SetupStore.read(marker).optBoolean(role);
  }

  public static void clearFailure(File job, String role) throws Exception {
    clearFailures(job, new String[] {role});
  }

  public static void clearFailures(File job, String[] roles) throws Exception {
    File marker = new File(job, "key-access.json");
    if (!marker.isFile()) return;
    JSONObject state = SetupStore.read(marker);
    for (String role : roles) state.remove(role);
    SetupStore.write(marker, state);
  }

  /** Drop per-job key references once the host record says complete. */
  public static void cleanupCompleted(File job) throws Exception {
    File hostFile = new File(job, "host.json");
    // Does nothing unless host.json exists and its state is exactly "complete".
    if (!hostFile.isFile() || !SetupStore.read(hostFile).optString("state").equals("complete")) return;
    File jobFile = new File(job, "job.json");
    JSONObject record = SetupStore.read(jobFile);
    JSONObject input = record.getJSONObject("input");
    for (String role : new String[] {"disc", "common"}) input.remove(role + "_key");
    // The record is rewritten before the key files are deleted, so it never points at a file that
    // is already gone.
    SetupStore.write(jobFile, record);
    for (String role : new String[] {"disc", "common"}) {
      SetupStore.remove(new File(job, "input/" + role + ".key"));
      SetupStore.remove(new File(job, "import-partial/" + role));
    }
  }
}
