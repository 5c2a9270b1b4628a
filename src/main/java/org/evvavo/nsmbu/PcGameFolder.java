package org.evvavo.nsmbu;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/** La carpeta game/ con el juego copiado desde una carpeta elegida por el
usuario. La elección se guarda en {@code pc-game-source.json}, en la raíz del
almacenamiento de la app. */
public final class PcGameFolder {
    private PcGameFolder() {}

    /**
     * null while external storage is unavailable.
     */
    private static File selectionFile(Context context) {
        File files = context.getExternalFilesDir(null);
        return files != null ? new File(files, "pc-game-source.json") : null;
    }

    /** La carpeta game/ dentro del almacenamiento de la app. {@code null} si el
    almacenamiento todavía no está disponible. */
    public static File root(Context context) {
        File files = context.getExternalFilesDir(null);
        return files != null ? new File(files, "game") : null;
    }

    /** Ya hay un juego en la carpeta. */
    public static boolean ready(Context context) {
        File root = root(context);
        // Only this one file is checked; the rest of the folder is not.
        return root != null && new File(root, "code/red-pro2.rpx").isFile();
    }

    /** Guarda el Uri elegido y, si se da, el id del documento. */
    public static void saveSource(Context context, Uri uri, String document) throws Exception {
        File selection = selectionFile(context);
        if (selection == null) throw new IOException("El almacenamiento de la app no está disponible");
        JSONObject json = new JSONObject()
                .put("schema", 1).put("uri", uri.toString());
        // An empty document id is treated as missing.
        if (document != null && !document.isEmpty()) json.put("document", document);
        SetupStore.write(selection, json);
    }

    /** Copia el juego elegido a game/. Excepción si no hay Uri guardado, su
    versión no se conoce, o la copia falla. */
    public static void copySaved(Context context, SetupImport.Control control) throws Exception {
        File selection = selectionFile(context);
        if (selection == null || !selection.isFile()) {
            throw new IOException("Elige primero la carpeta de tu juego");
        }
        JSONObject json = SetupStore.read(selection);
        // If "schema" or "uri" is missing, getInt or getString throws a JSONException.
        if (json.getInt("schema") != 1) {
            throw new IOException("La versión de la elección del juego no es compatible");
        }
        Uri uri = Uri.parse(json.getString("uri"));
        // The default is evaluated even when a document id is stored, so getTreeDocumentId always
        // runs on the saved URI.
        String document = json.optString("document", DocumentsContract.getTreeDocumentId(uri));
        File root = root(context);
        if (root == null) throw new IOException("El almacenamiento de la app no está disponible");
        SetupImport.copyGameFolder(context, uri, document, root, control);
    }
}
