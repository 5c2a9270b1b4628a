/*
 * Imports a user-chosen input (a folder tree, or a single archive or disc image, plus an optional
 * update folder for images) from Storage Access Framework documents into a private job directory,
 * and records disc and common key choices. prepare lists the source once into
 * import-inventory.json. It then copies each entry through a temporary file and leaves a SHA-256
 * marker, so a restarted run skips entries that still verify, and it writes job.json last. Key and
 * update choices made before job.json exists go into source.json; key choices made after it are
 * staged as pending files that the next prepare applies. The Control callback is polled
 * throughout, so any exception it throws stops the work at a point where it can resume.
 */
package org.evvavo.nsmbu;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SetupImport {
   /**
    * Callback the import polls between steps. checkpoint runs before each file, each chunk and
    * each state change, so an exception it throws stops the work at a point where it can resume.
    * progress receives bytes done, total bytes (-1 when any size is unknown) and files finished
    * out of the total.
    */
   public interface Control {
      void checkpoint() throws Exception;

      void progress(long done, long total, int files, int totalFiles) throws Exception;
   }

   /**
    * Per-file byte counter from copy, called about every 4 MiB with the bytes copied so far in
    * that file; callers add the bytes of earlier files.
    */
   private interface Bytes {
      void progress(long done) throws Exception;
   }

   /**
    * Free space left untouched on the destination volume: 1 GiB, checked before a copy starts and
    * again before each written chunk.
    */
   private static final long RESERVE = 1073741824L;
   /**
    * Column order matters, because walk and list read the columns by index: 0 id, 1 name, 2 MIME
    * type, 3 size, 4 modified time.
    */
   private static final String[] COLUMNS = {"document_id", "_display_name", "mime_type", "_size", "last_modified"};
   private SetupImport() {}

   /**
    * Only "disc" and "common" are accepted, so the result is always replace-disc-key.json or
    * replace-common-key.json inside the job.
    */
   public static File keyReplacement(File job, String role) throws IOException {
      if (!role.equals("disc") && !role.equals("common")) throw new IOException("La clave elegida es desconocida");
      return new File(job,"replace-" + role + "-key.json");
   }

   /**
    * Prefers source.json. Without it, job.json must describe an image input, and a minimal image
    * source is rebuilt so key URIs can still be written into a new source.json.
    */
   static JSONObject keySource(File job) throws Exception {
      var source = new File(job,"source.json");
      if (source.isFile()) return SetupStore.read(source);
      var old = SetupStore.read(new File(job,"job.json"));
      if (!old.getJSONObject("input").getString("kind").equals("image")) throw new IOException("Las claves solo hacen falta para imágenes de disco");
      return new JSONObject().put("schema",1).put("kind","image");
   }

   /**
    * A pending replacement wins over the stored choice; with neither, optString yields an empty
    * string, which lostKey treats as lost.
    */
   private static String selectedKeyUri(File job, JSONObject source, String role) throws Exception {
      var pending = keyReplacement(job, role);
      return pending.isFile() ? SetupStore.read(pending).getString("uri") : source.optString(role+"_uri");
   }

   /**
    * A key counts as lost when SetupKeyAccess.failed reports the role, when no URI was chosen, or
    * when no persisted read grant matches the URI string exactly.
    */
   private static boolean lostKey(Context context, File job, String role, String uri) throws Exception {
      if (SetupKeyAccess.failed(job, role) || uri.isEmpty()) return true;
      for (UriPermission grant : context.getContentResolver().getPersistedUriPermissions())
         if (grant.isReadPermission() && grant.getUri().toString().equals(uri)) return false;
      return true;
   }

   /**
    * Opens the chosen document only to tell whether it holds several keys, and closes the stream
    * before any state changes. The recovery policy then decides from that, and from which current
    * keys are lost, which roles take the new URI.
    */
   public static void selectKey(Context context, File job, String role, Uri uri) throws Exception {
      var source = keySource(job);
      var other = SetupKeyRecoveryPolicy.other(role);
      var selected = selectedKeyUri(job, source, role);
      var otherUri = selectedKeyUri(job, source, other);
      boolean replacesWholePair;
      try (var input = context.getContentResolver().openInputStream(uri)) {
         if (input == null) throw new IOException("No se puede leer el archivo de clave elegido; elige la clave de nuevo");
         replacesWholePair = SetupKeyRecoveryPolicy.isMultiKeyDocument(input);
      }
      selectKeys(job, SetupKeyRecoveryPolicy.replacementKeys(role, replacesWholePair, selected, otherUri,
            lostKey(context, job, role, selected), lostKey(context, job, other, otherUri)), uri);
   }

   /**
    * Replaces just the named role without opening the document.
    */
   public static void selectKey(File job, String role, Uri uri) throws Exception {
      selectKeys(job, new String[]{role}, uri);
   }

   /**
    * Where choices land depends on progress. Before job.json exists they go straight into
    * source.json. Afterwards they are staged as pending files for replaceKeys, and only while the
    * host state is failed or a manual pause has been recorded.
    */
   private static void selectKeys(File job, String[] roles, Uri uri) throws Exception {
      var source = keySource(job);
      if (!source.getString("kind").equals("image")) throw new IOException("Las claves solo hacen falta para imágenes de disco");
      if (new File(job,"job.json").isFile()) {
         var host = SetupStore.read(new File(job,"host.json"));
         var state = host.optString("state");
         // Example: a state of "paused" without manual-pause.json is refused, as is "running";
         // "failed" is accepted whether or not the pause file exists.
         if (!state.equals("failed") && (!state.equals("paused") || !new File(job,"manual-pause.json").isFile()))
            throw new IOException("Pausa la preparación y espera su punto de control antes de cambiar las claves");
         for (var role : roles)
            SetupStore.write(keyReplacement(job, role), new JSONObject().put("schema",1).put("uri",uri.toString()));
      } else {
         for (var role : roles) source.put(role+"_uri",uri.toString());
         SetupStore.write(new File(job,"source.json"),source);
      }
      // Runs only after the new choice is written, so a write error leaves the SetupKeyAccess
      // state unchanged.
      SetupKeyAccess.clearFailures(job, roles);
   }

   /**
    * The update folder is copied together with the image. Its choice is therefore refused once
    * job.json exists, and once the inventory is written only the same URI is accepted again.
    */
   public static void selectUpdate(File job, Uri uri, String document) throws Exception {
      var source = SetupStore.read(new File(job,"source.json"));
      if (!source.getString("kind").equals("image")) throw new IOException("La carpeta de actualización solo se usa con una imagen de disco");
      // Once the inventory exists, only re-selecting the same update folder is accepted.
      var sameBeforeCopy = new File(job,"import-inventory.json").isFile()
            && uri.toString().equals(source.optString("update_uri"));
      if (new File(job,"job.json").isFile() || (new File(job,"import-inventory.json").isFile() && !sameBeforeCopy))
         throw new IOException("Elige la carpeta de actualización antes de que la preparación copie la imagen de disco");
      SetupStore.write(new File(job,"source.json"),source.put("update_uri",uri.toString()).put("update_document",document));
   }

   /**
    * Applies staged key choices to a job that is already prepared. Each role moves its URI into
    * source.json and drops its key path from the manifest input.
    */
   private static void replaceKeys(Context context, File job, JSONObject manifest, Control progress) throws Exception {
      for (var role : new String[]{"disc","common"}) {
         var pending = keyReplacement(job, role);
         if (!pending.isFile()) continue;
         // Re-read inside the loop because the disc pass may already have rewritten source.json.
         var source = keySource(job);
         var replacement = SetupStore.read(pending);
         if (replacement.getInt("schema") != 1) throw new IOException("La versión de la elección de la clave no es compatible");
         // Polled before anything changes, so an abort here leaves this role's pending file in
         // place.
         progress.checkpoint();
         source.put(role+"_uri", replacement.getString("uri")); manifest.getJSONObject("input").remove(role+"_key");
         SetupStore.write(new File(job,"source.json"),source); SetupStore.write(new File(job,"job.json"),manifest);
         // Removed only after both files are written; if the work stops in between, the next run
         // reapplies the same values with the same result.
         SetupStore.remove(pending);
      }
      SetupStore.write(new File(job,"job.json"),manifest);
   }

   /**
    * Copies a whole game folder tree to the destination, replacing any earlier copy. Entries are
    * listed with the folder's own name as prefix, so every path resolves under the destination's
    * parent.
    */
   public static void copyGameFolder(Context context, Uri root, String rootDocument, File destination, Control progress) throws Exception {
      var checked = checkFolder(context, root, rootDocument);
      if (!checked.usable()) throw new IOException(checked.message());
      // Keeps read access to the tree beyond this call, so its documents stay readable later.
      context.getContentResolver().takePersistableUriPermission(root,Intent.FLAG_GRANT_READ_URI_PERMISSION);
      var game = destination.getCanonicalFile();
      var parent = game.getParentFile();
      if (parent == null) throw new IOException("El destino de la carpeta del juego no es válido");
      // Empties the old contents first, so outputs from earlier runs are gone and verified returns
      // false for every entry, which means each file is copied again.
      clearDirectory(game);
      if (!game.isDirectory() && !game.mkdirs()) throw new IOException("No se puede crear la carpeta del juego");
      var prefix = game.getName();
      var files = new JSONArray();
      var directories = new JSONArray();
      walk(context,root,checked.document,prefix,files,directories,new HashSet<>(),progress,0);
      for (int index=0; index<directories.length(); ++index) {
         var directory = inside(parent,directories.getString(index));
         if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("No se puede crear la carpeta del juego");
      }
      // Sums the listed sizes. A single unknown size (-1) makes the total -1 for the whole run,
      // and Math.addExact throws rather than wrapping on overflow.
      long total=0; for (int index=0; index<files.length(); ++index) {
         var size=files.getJSONObject(index).getLong("size"); if (size<0) {total=-1; break;} total=Math.addExact(total,size);
      }
      long done=0;
      for (int index=0; index<files.length(); ++index) {
         progress.checkpoint();
         var entry=files.getJSONObject(index); var output=inside(parent,entry.getString("path"));
         // Markers and partial copies sit beside the game folder, keyed by list index, outside the
         // folder that clearDirectory empties.
         var marker=new File(parent,".pc-import/"+index+".json");
         if (!verified(output,marker,progress)) {
            var source=Uri.parse(entry.getString("uri"));
            var temporary=new File(parent,".pc-import-partial/"+index);
            // Lambda captures need effectively final copies of the loop values; baseDone turns the
            // per-file count into a running total.
            final var baseDone=done;
            final long totalBytes=total; final int currentFile=index;
            SetupStore.write(marker,copy(context,source,output,temporary,entry.getLong("size"),
                  entry.getLong("modified"),false,progress,added->progress.progress(baseDone+added,totalBytes,currentFile,files.length())));
         }
         // Counts the size actually on disk, which equals the listed size whenever that size was
         // known, since copy rejects a mismatch.
         done=Math.addExact(done,output.length()); progress.progress(done,total,index+1,files.length());
      }
      progress.checkpoint();
   }

   /**
    * Safe to call again. When job.json is already present it only applies pending key choices;
    * otherwise it builds or reloads the inventory, copies each entry and writes job.json last.
    */
   public static JSONObject prepare(Context context, File job, Control progress) throws Exception {
      var manifestFile=new File(job,"job.json");
      if (manifestFile.isFile()) {
         var existing=SetupStore.read(manifestFile);
         replaceKeys(context,job,existing,progress);
         SetupKeyAccess.cleanupCompleted(job);
         return SetupStore.read(manifestFile);
      }
      var source=SetupStore.read(new File(job,"source.json"));
      if (source.getInt("schema")!=1) throw new IOException("La versión de la elección de la entrada no es compatible");
      var kind=source.getString("kind");
      if (!kind.equals("folder") && !kind.equals("archive") && !kind.equals("image"))
         throw new IOException("La elección de la entrada no es compatible");
      progress.checkpoint();
      var inventoryFile=new File(job,"import-inventory.json");
      JSONObject inventory;
      // The inventory is saved before copying and reused on later runs, so each entry keeps the
      // index that names its marker and partial file across resumes.
      if (inventoryFile.isFile()) inventory=SetupStore.read(inventoryFile);
      else {
         var files=new JSONArray(); var directories=new JSONArray();
         var selected=Uri.parse(source.getString("uri"));
         if (kind.equals("folder")) {
            // Without a stored document id, the tree URI's own document is used as the root.
            var checked=checkFolder(context,selected,source.optString("document",DocumentsContract.getTreeDocumentId(selected)));
            if (!checked.usable()) throw new IOException(checked.message());
            directories.put("input/game");
            walk(context,selected,checked.document,"input/game",files,directories,new HashSet<>(),progress,0);
         } else {
            // Archive and image inputs are a single document copied to input/dump, with its size
            // and time taken from the provider's metadata.
            files.put(document(context,selected,"input/dump"));
            if (kind.equals("image") && source.has("update_uri")) {
               var updateRoot=Uri.parse(source.getString("update_uri"));
               var checked=checkFolder(context,updateRoot,source.getString("update_document"));
               if (!checked.usable()) throw new IOException("Carpeta de actualización: " + checked.message());
               directories.put("input/update");
               walk(context,updateRoot,checked.document,"input/update",files,directories,new HashSet<>(),progress,0);
            }
         }
         inventory=new JSONObject().put("schema",1).put("files",files).put("directories",directories);
         SetupStore.write(inventoryFile,inventory);
      }
      if (inventory.getInt("schema")!=1) throw new IOException("El inventario de importación no es compatible");
      var directories=inventory.getJSONArray("directories");
      for (int index=0; index<directories.length(); ++index) {
         // Paths are read back from the inventory file, so each one must resolve strictly inside
         // the job before its directory is made.
         var directory=inside(job,directories.getString(index));
         if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("No se puede crear la carpeta privada de la entrada");
      }
      var files=inventory.getJSONArray("files");
      long total=0; for (int index=0; index<files.length(); ++index) {
         var size=files.getJSONObject(index).getLong("size"); if (size<0) {total=-1; break;} total=Math.addExact(total,size);
      }
      final long totalBytes=total;
      long done=0;
      for (int index=0; index<files.length(); ++index) {
         progress.checkpoint();
         var entry=files.getJSONObject(index);
         var output=inside(job,entry.getString("path"));
         // Example: entry 3 is copied to import-partial/3 and renamed to its path, and
         // import-checkpoints/3.json records its size and hash; a restart that finds both still
         // matching skips the copy.
         var marker=new File(job,"import-checkpoints/"+index+".json");
         if (!verified(output,marker,progress)) {
            var uri=Uri.parse(entry.getString("uri"));
            var temporary=new File(job,"import-partial/"+index);
            final var baseDone=done; final int currentFile=index;
            SetupStore.write(marker,copy(context,uri,output,temporary,entry.getLong("size"),
                  entry.getLong("modified"),false,progress,added->progress.progress(baseDone+added,totalBytes,currentFile,files.length())));
         }
         done=Math.addExact(done,output.length());
         progress.progress(done,total,index+1,files.length());
      }
      // Records paths relative to the job: folder inputs live at input/game, other kinds at
      // input/dump.
      var paths=new JSONObject().put("kind",kind).put("path",kind.equals("folder") ? "input/game" : "input/dump");
      if (kind.equals("image") && source.has("update_uri")) paths.put("update","input/update");
      if (kind.equals("image")) {
         // A key path is recorded only when a file already exists at input/disc.key or
         // input/common.key.
         for (var role : new String[]{"disc","common"})
            if (new File(job,"input/"+role+".key").isFile()) paths.put(role+"_key","input/"+role+".key");
      }
      progress.checkpoint();
      // Written last, so its presence tells the next call that the import is complete.
      var manifest=new JSONObject().put("schema",1).put("input",paths);
      SetupStore.write(manifestFile,manifest);
      return manifest;
   }

   /**
    * Reads the chosen document's display name as a label (null when the provider returns no row).
    * It then hands SetupFolderCheck a lister that is strict only when listing the chosen document
    * itself.
    */
   public static SetupFolderCheck.Result checkFolder(Context context, Uri root, String document) throws Exception {
      String label;
      try (var cursor=context.getContentResolver().query(DocumentsContract.buildDocumentUriUsingTree(root,document),
            new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME},null,null,null)) {
         label=cursor!=null && cursor.moveToFirst() ? cursor.getString(0) : null;
      }
      return SetupFolderCheck.check(parent-> list(context,root,parent,parent.equals(document)),document,label);
   }

   /**
    * In strict mode an unsafe or repeated name throws; otherwise such rows are skipped. Rows
    * without a document id are always skipped, and directories are recognised by the document
    * directory MIME type.
    */
   private static List<SetupFolderCheck.Entry> list(Context context, Uri root, String parent, boolean strict) throws IOException {
      var result=new ArrayList<SetupFolderCheck.Entry>();
      try (var cursor=context.getContentResolver().query(DocumentsContract.buildChildDocumentsUriUsingTree(root,parent),
            COLUMNS,null,null,null)) {
         if (cursor==null) throw new IOException("No se puede listar la carpeta elegida; elígela de nuevo");
         var names=new HashSet<String>();
         while (cursor.moveToNext()) {
            var name=cursor.getString(1); var document=cursor.getString(0);
            if (!safeName(name) || !names.add(name)) { if (strict) throw new IOException("La carpeta elegida tiene un nombre de archivo inseguro o duplicado"); continue; }
            if (document==null) continue;
            result.add(new SetupFolderCheck.Entry(name,document,"vnd.android.document/directory".equals(cursor.getString(2))));
         }
      }
      return result;
   }

   /**
    * Rejects null, empty, "." and "..", and any name holding a slash, a backslash or NUL, so a
    * name always forms exactly one path segment.
    */
   private static boolean safeName(String name) {
      return name!=null && !name.isEmpty() && !name.equals(".") && !name.equals("..") && name.indexOf('/')<0
            && name.indexOf('\\')<0 && name.indexOf('\0')<0;
   }

   /**
    * Depth-first listing that appends directory paths and file entries in provider order. A
    * directory always precedes its contents, so creating directories in list order works.
    */
   private static void walk(Context context, Uri root, String document, String path, JSONArray files,
         JSONArray directories, HashSet<String> active, Control progress, int depth) throws Exception {
      progress.checkpoint();
      // The active set is never cleared during a walk, so any document reached a second time
      // fails, not only a true cycle. The root is depth 0, so at most 64 nested levels below it
      // are allowed.
      if (depth>64 || !active.add(document)) throw new IOException("La carpeta de entrada tiene un ciclo o un anidamiento excesivo");
      var children=DocumentsContract.buildChildDocumentsUriUsingTree(root,document);
      try (var cursor=context.getContentResolver().query(children,COLUMNS,null,null,null)) {
         if (cursor==null) throw new IOException("No se puede listar la carpeta elegida; elígela de nuevo");
         var names=new HashSet<String>();
         while (cursor.moveToNext()) {
            progress.checkpoint();
            var name=cursor.getString(1);
            if (!safeName(name) || !names.add(name)) throw new IOException("La carpeta elegida tiene un nombre de archivo inseguro o duplicado");
            // The parameter is reused for the child id, because the parent id is no longer needed
            // once the cursor is open.
            document=cursor.getString(0);
            var childPath=path+"/"+name;
            // Checked before adding each child, which caps a listing at 200,000 files and
            // directories combined.
            if (files.length()+directories.length()>=200_000) throw new IOException("La carpeta elegida tiene demasiadas entradas");
            if ("vnd.android.document/directory".equals(cursor.getString(2))) {
               directories.put(childPath);
               walk(context,root,document,childPath,files,directories,active,progress,depth+1);
            } else files.put(new JSONObject().put("path",childPath)
                  .put("uri",DocumentsContract.buildDocumentUriUsingTree(root,document).toString())
                  .put("size",cursor.isNull(3)?-1:cursor.getLong(3))
                  .put("modified",cursor.isNull(4)?-1:cursor.getLong(4)));
         }
      }
   }

   /**
    * A missing cursor, a missing row or null columns leave size and time at -1, meaning unknown.
    */
   private static JSONObject document(Context context, Uri uri, String path) throws Exception {
      long size=-1,modifiedAt=-1;
      try (var cursor=context.getContentResolver().query(uri,new String[]{
            DocumentsContract.Document.COLUMN_SIZE,DocumentsContract.Document.COLUMN_LAST_MODIFIED},null,null,null)) {
         if (cursor!=null && cursor.moveToFirst()) {
            if (!cursor.isNull(0)) size=cursor.getLong(0);
            if (!cursor.isNull(1)) modifiedAt=cursor.getLong(1);
         }
      }
      return new JSONObject().put("uri",uri.toString()).put("path",path).put("size",size).put("modified",modifiedAt);
   }

   /**
    * Streams into the temporary file while hashing, then renames it onto the destination, so the
    * destination only ever appears complete. With secret set, the input is capped at 4096 bytes,
    * hashing is skipped and an empty marker is returned.
    */
   private static JSONObject copy(Context context, Uri source, File destination, File destinationTemporary,
         long expectedSize, long expectedModifiedAt, boolean secret, Control progress, Bytes bytes) throws Exception {
      var destinationParent=destination.getParentFile();
      if (!destinationParent.isDirectory() && !destinationParent.mkdirs()) throw new IOException("No se puede crear el almacenamiento privado de la entrada");
      var parent=destinationTemporary.getParentFile();
      if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("No se puede crear la carpeta temporal de importación");
      // A partial file left by an interrupted run is deleted before writing starts.
      if (destinationTemporary.exists() && !destinationTemporary.delete()) throw new IOException("No se puede limpiar una copia de la entrada que quedó a medias");
      var digest=MessageDigest.getInstance("SHA-256");
      long count=0,lastBytes=0;
      try {
         // Example: with 5 GiB usable, a 4.5 GiB file fails, since subtracting the reserve leaves
         // 4 GiB. Unknown sizes skip this check and rely on the per-chunk check.
         if (expectedSize>=0 && destinationParent.getUsableSpace()-RESERVE<expectedSize)
            throw new IOException("No hay espacio suficiente para copiar la entrada elegida más 1 GiB de reserva de trabajo");
         try (var inputStream=context.getContentResolver().openInputStream(source);
              var output=new FileOutputStream(destinationTemporary)) {
            if (inputStream==null) throw new IOException("No se puede abrir la entrada elegida; elígela de nuevo");
            // For secret input the buffer is one byte over the limit, so a single 4097-byte read
            // already pushes the count past 4096 and fails.
            var buffer=new byte[secret ? 4097 : 262144];
            for (int read; (read=inputStream.read(buffer))!=-1;) {
               progress.checkpoint();
               count=Math.addExact(count,read);
               if (secret && count>4096) throw new IOException("El archivo de clave debe pesar como máximo 4096 bytes");
               if (destinationParent.getUsableSpace()<read+RESERVE)
                  throw new IOException("No hay espacio suficiente; libera espacio y reintenta la preparación");
               output.write(buffer,0,read);
               if (!secret) digest.update(buffer,0,read);
               // Reports at most once per 4 MiB copied, so a 10 MiB file reports near 4 and 8 MiB;
               // the rest shows in the caller's total after the file.
               if (count-lastBytes>=4*1024*1024) { bytes.progress(count); lastBytes=count; }
            }
            // Flushes the data to storage before the rename, so a crash cannot leave a renamed but
            // incomplete file.
            output.getFD().sync();
         }
         // Compared after the stream ends, so a source that grew or shrank since it was listed is
         // refused.
         if (expectedSize>=0 && count!=expectedSize)
            throw new IOException("La entrada elegida cambió de tamaño mientras se importaba; elígela de nuevo");
         if (!secret) {
            // Compare size and modification time after copying to detect a source changed during the copy.
            var after=document(context,source,"");
            // Modification times are compared only when both are positive, since a provider may
            // report none.
            if ((after.getLong("size")>=0 && after.getLong("size")!=count)
                  || (expectedModifiedAt>0 && after.getLong("modified")>0
                  && after.getLong("modified")!=expectedModifiedAt))
               throw new IOException("La entrada elegida cambió mientras se importaba; elígela de nuevo");
         }
         progress.checkpoint();
         // The checkpoint comes before the rename, so an abort here discards the temporary file
         // and leaves any earlier destination unchanged.
         Os.rename(destinationTemporary.getPath(),destination.getPath());
         // Syncs the directory so the rename itself survives a crash.
         sync(destinationParent);
         // The marker holds the schema, the byte count and the lowercase SHA-256 hex that verified
         // checks. After a successful rename, the delete in finally finds nothing to remove.
         return secret ? new JSONObject() : new JSONObject().put("schema",1).put("size",count)
               .put("sha256",hex(digest.digest()));
      } finally { destinationTemporary.delete(); }
   }

   /**
    * Accepts a copy only if the marker is readable, has schema 1 and the same size, and a full
    * rehash matches; any other outcome returns false so the file is copied again.
    */
   private static boolean verified(File output, File marker, Control progress) throws Exception {
      if (!output.isFile() || !marker.isFile()) return false;
      JSONObject expected;
      try { expected=SetupStore.read(marker); } catch (Exception unreadable) { return false; }
      if (expected.optInt("schema")!=1 || expected.optLong("size",-1)!=output.length()) return false;
      var digest=MessageDigest.getInstance("SHA-256");
      try (var input=new FileInputStream(output)) {
         var buffer=new byte[262144];
         // Polls checkpoint every 256 KiB, so rehashing a large file can also be stopped.
         for (int read; (read=input.read(buffer))!=-1;) { progress.checkpoint(); digest.update(buffer,0,read); }
      }
      return hex(digest.digest()).equals(expected.optString("sha256"));
   }

   static String hex(byte[] bytes) {
      var text=new StringBuilder();
      // The mask avoids sign extension: byte -1 gives "ff", not "ffffffff".
      for (var value : bytes) text.append(String.format("%02x", value & 0xff));
      return text.toString();
   }

   /**
    * Canonicalizing resolves ".." and symbolic links, so "input/../../x" lands outside the job and
    * throws. The trailing separator also rejects the root itself and any sibling sharing its
    * prefix, such as job2 beside job.
    */
   private static File inside(File root, String relative) throws Exception {
      var result=new File(root,relative).getCanonicalFile();
      if (!result.getPath().startsWith(root.getCanonicalPath()+File.separator))
         throw new IOException("La ruta de la entrada sale de su trabajo privado");
      return result;
   }

   /**
    * Flushes the directory entry so a rename inside it is durable; the descriptor is closed even
    * if fsync throws.
    */
   private static void sync(File directory) throws Exception {
      FileDescriptor descriptor=Os.open(directory.getPath(),OsConstants.O_RDONLY,0);
      try { Os.fsync(descriptor); } finally { Os.close(descriptor); }
   }

   /**
    * Deletes everything below the directory but keeps the directory itself. A missing directory or
    * a null listing does nothing, and any entry that cannot be deleted throws.
    */
   private static void clearDirectory(File directory) throws IOException {
      if (!directory.isDirectory()) return;
      var children=directory.listFiles();
      if (children==null) return;
      for (var child : children) {
         // A directory is emptied before its own delete because File.delete removes only empty
         // directories.
         if (child.isDirectory()) clearDirectory(child);
         if (!child.delete()) throw new IOException("No se puede reemplazar la copia anterior del juego");
      }
   }
}
