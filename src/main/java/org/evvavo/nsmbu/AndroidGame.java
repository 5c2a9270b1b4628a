package org.evvavo.nsmbu;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;

/**
 * El juego preparado en el dispositivo. Su registro, setup/game.json, nombra la biblioteca y los
 * archivos del juego dentro de su trabajo, así que la limpieza conserva ese trabajo.
 */
final class AndroidGame {
    static final class Selection {
        final File library;
        final File game;

        Selection(File library, File game) {
            this.library = library;
            this.game = game;
        }
    }

    private AndroidGame() {}

    private static File record(Context context) {
        return new File(context.getFilesDir(), "setup/game.json");
    }

    private static long version(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
    }

    /** null when no game was activated, its record cannot be read or its library is gone. */
    static Selection selected(Context context) {
        try {
            JSONObject game = SetupStore.read(record(context));
            File library = new File(game.getString("library"));
            if (!library.isFile()) return null;
            return new Selection(library, game.has("game") ? new File(game.getString("game")) : null);
        } catch (Exception unreadable) {
            return null;
        }
    }

    static void activate(Context context, File library, File game) throws Exception {
        SetupStore.write(record(context), new JSONObject().put("schema", 1)
                .put("library", library.getPath()).put("game", game.getPath())
                .put("version", version(context)));
    }

    /** The game was activated under another app version than the installed one. */
    static boolean needsRebuild(Context context) {
        try {
            return SetupStore.read(record(context)).getLong("version") != version(context);
        } catch (Exception none) {
            return false;
        }
    }
}
