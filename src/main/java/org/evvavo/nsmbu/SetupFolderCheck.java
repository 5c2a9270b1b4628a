package org.evvavo.nsmbu;

import java.util.ArrayList;
import java.util.List;

/**
 * Comprueba si la carpeta elegida contiene el juego, solo por los nombres de
 * lo que hay dentro, y da un mensaje en español llano:
 *
 *   - es la carpeta del juego (code/content/meta con code/red-pro2.rpx y
 *     meta/meta.xml), o contiene una sola carpeta de juego hasta dos niveles
 *     más abajo: se acepta, con el id de esa carpeta como raíz;
 *   - es una de las carpetas del propio juego (code, content o meta): dice
 *     qué carpeta es y cuál hace falta;
 *   - tiene code, content y meta pero faltan los archivos del juego: lo dice;
 *   - hay varias carpetas de juego o ninguna: pide elegir otra.
 */
public final class SetupFolderCheck {

    /** Carpetas que forman la raíz del juego. */
    private static final String[] PARTS = {"code", "content", "meta"};
    /** Máximo de carpetas listadas al buscar el juego en subcarpetas. */
    static final int MAX_FOLDERS = 200;
    /** Niveles de subcarpetas en los que se busca el juego. */
    static final int DEPTH = 2;

    /** Una entrada del listado: carpeta o fichero. */
    public static final class Entry {
        public final String name;
        public final String id;
        public final boolean directory;

        public Entry(String name, String id, boolean directory) {
            this.name = name;
            this.id = id;
            this.directory = directory;
        }
    }

    /** Listado de carpeta; las excepciones suben sin envolver. */
    public interface Lister {
        /**
         * A failing listing ends check() with that exception, and no partial result is returned.
         */
        List<Entry> list(String id) throws Exception;
    }

    public enum Kind {
        /** La carpeta contiene el juego. */
        GAME,
        /** Una subcarpeta, hasta dos niveles más abajo, contiene el juego;
         *  id y path apuntan a ella. */
        SUBFOLDER,
        /** La carpeta elegida es una de las carpetas del juego. */
        INSIDE_GAME,
        /** Hay code, content y meta, pero faltan los archivos del juego. */
        NOT_THIS_GAME,
        /** Hay más de una carpeta de juego. */
        SEVERAL,
        /** No hay ninguna carpeta de juego a la vista. */
        NO_GAME
    }

    public static final class Result {
        public final Kind kind;
        /** Documento que usar como raíz, si kind es GAME o SUBFOLDER. */
        public final String document;
        /** Carpeta implicada: la del juego para SUBFOLDER, la parte del juego
         *  para INSIDE_GAME, la incompleta para NOT_THIS_GAME (vacío si es la
         *  elegida), los juegos separados por ", " para SEVERAL, vacío en el
         *  resto. */
        public final String path;

        Result(Kind kind, String document, String path) {
            this.kind = kind;
            this.document = document;
            this.path = path;
        }

        public boolean usable() {
            return kind == Kind.GAME || kind == Kind.SUBFOLDER;
        }

        public String message() {
            switch (kind) {
                case GAME:
                    return "La carpeta elegida contiene el juego.";
                case SUBFOLDER:
                    return "Se usa la carpeta del juego \"" + path
                            + "\" dentro de la carpeta que elegiste.";
                case INSIDE_GAME:
                    return "Esta es la carpeta " + path
                            + " del juego. Elige la carpeta de un nivel más arriba,"
                            + " la que contiene code, content y meta.";
                case NOT_THIS_GAME:
                    // An empty path means the chosen folder itself is incomplete.
                    return (path.isEmpty() ? "Esta carpeta" : "La carpeta \"" + path + "\"")
                            + " tiene code, content y meta, pero no los archivos de New"
                            + " Super Mario Bros. U (code/red-pro2.rpx y meta/meta.xml)."
                            + " Revisa que tu copia del juego esté completa.";
                case SEVERAL:
                    return "Esta carpeta contiene más de una carpeta de juego ("
                            + path + "). Elige la que quieras.";
                default:
                    return "Esta carpeta no contiene el juego. Elige la carpeta"
                            + " que contiene code, content y meta.";
            }
        }
    }

    private SetupFolderCheck() {
    }

    private static final class Folder {
        final String id;
        final String path;

        Folder(String id, String path) {
            this.id = id;
            this.path = path;
        }
    }

    private static Entry child(List<Entry> entries, String name, boolean directory) {
        for (Entry entry : entries) {
            if (entry.name.equals(name) && entry.directory == directory) {
                return entry;
            }
        }
        return null;
    }

    /** Clasifica el listado de una carpeta por lo que tiene dentro. */
    private static Kind game(Lister lister, List<Entry> entries) throws Exception {
        Entry code = child(entries, "code", true);
        Entry content = child(entries, "content", true);
        Entry meta = child(entries, "meta", true);
        // Null means the layout is not a game. Callers tell this apart from both kinds with ==.
        if (code == null || content == null || meta == null) {
            return null;
        }
        // Each candidate with all three parts costs two more listings. Only exact, case-sensitive
        // file names count: a folder called red-pro2.rpx does not.
        boolean hasRpx = child(lister.list(code.id), "red-pro2.rpx", false) != null;
        boolean hasXml = child(lister.list(meta.id), "meta.xml", false) != null;
        return hasRpx && hasXml ? Kind.GAME : Kind.NOT_THIS_GAME;
    }

    public static Result check(Lister lister, String rootId, String label) throws Exception {
        List<Entry> entries = lister.list(rootId);

        Kind root = game(lister, entries);
        // The root is classified before the INSIDE_GAME checks. A folder holding code, content and
        // meta is therefore never reported as being inside the game.
        if (root == Kind.GAME) {
            return new Result(Kind.GAME, rootId, "");
        }
        if (root == Kind.NOT_THIS_GAME) {
            return new Result(Kind.NOT_THIS_GAME, null, "");
        }

        /* ¿Es una de las carpetas del juego? Se reconoce por sus archivos o
         * por el nombre de la carpeta elegida. */
        if (child(entries, "red-pro2.rpx", false) != null) {
            return new Result(Kind.INSIDE_GAME, null, "code");
        }
        if (child(entries, "meta.xml", false) != null) {
            return new Result(Kind.INSIDE_GAME, null, "meta");
        }
        // The label must match a part name exactly and case-sensitively. Its files are checked
        // before it, so a folder containing meta.xml reports "meta" whatever its label.
        for (String part : PARTS) {
            if (part.equals(label)) {
                return new Result(Kind.INSIDE_GAME, null, part);
            }
        }

        /* Busca la carpeta del juego hasta DEPTH niveles más abajo, nivel a
         * nivel, listando como mucho MAX_FOLDERS carpetas. */
        List<Folder> level = new ArrayList<>();
        for (Entry entry : entries) {
            if (searchable(entry)) {
                level.add(new Folder(entry.id, entry.name));
            }
        }
        // The chosen folder's own listing counts toward MAX_FOLDERS, so at most 199 subfolders are
        // listed. The extra listings of code and meta inside game() are not counted.
        int listed = 1;
        for (int depth = 1; depth <= DEPTH && !level.isEmpty(); depth++) {
            List<Folder> found = new ArrayList<>();
            List<Folder> others = new ArrayList<>();
            List<Folder> next = new ArrayList<>();
            for (Folder folder : level) {
                // Once the limit is reached, the rest of this level is skipped. Folders already
                // found on this level are still reported. No deeper level is searched, because
                // every later pass breaks here at once.
                if (listed >= MAX_FOLDERS) {
                    break;
                }
                List<Entry> list = lister.list(folder.id);
                listed++;
                Kind kind = game(lister, list);
                if (kind == Kind.GAME) {
                    found.add(folder);
                } else if (kind == Kind.NOT_THIS_GAME) {
                    others.add(folder);
                } else if (depth < DEPTH) {
                    for (Entry entry : list) {
                        if (searchable(entry)) {
                            // Paths are relative to the chosen folder, joined with "/", e.g.
                            // "Juegos/NSMBU".
                            next.add(new Folder(entry.id, folder.path + "/"
                                    + entry.name));
                        }
                    }
                }
            }
            // Each level is decided before the next one is listed, so a game one level down wins
            // over any deeper one. On a level, complete games also win over incomplete ones.
            if (found.size() == 1) {
                return new Result(Kind.SUBFOLDER, found.get(0).id, found.get(0).path);
            }
            if (found.size() > 1) {
                StringBuilder names = new StringBuilder();
                for (Folder folder : found) {
                    // For example, found folders "A" and "B/C" give "A, B/C".
                    names.append(names.length() == 0 ? "" : ", ").append(folder.path);
                }
                return new Result(Kind.SEVERAL, null, names.toString());
            }
            if (!others.isEmpty()) {
                // Only the first incomplete folder in listing order is named, even if there are
                // several.
                return new Result(Kind.NOT_THIS_GAME, null, others.get(0).path);
            }
            level = next;
        }
        return new Result(Kind.NO_GAME, null, "");
    }

    /** ¿[entry] es una carpeta donde merece bajar a buscar? */
    private static boolean searchable(Entry entry) {
        // Hidden folders and folders named code, content or meta are skipped. This keeps a game's
        // own parts from being searched as separate candidates.
        if (!entry.directory || entry.name.startsWith(".")) {
            return false;
        }
        for (String part : PARTS) {
            if (part.equals(entry.name)) {
                return false;
            }
        }
        return true;
    }
}
