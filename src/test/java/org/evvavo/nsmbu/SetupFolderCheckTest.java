/*
 * Tests SetupFolderCheck.check on an in-memory tree under root id "r": add and game fill folders,
 * and is runs the check with a lister that reads that map and counts each call in listed. Trees
 * are cleared between cases, and adds made without a clear extend the same tree so a later check
 * sees more folders.
 */
package org.evvavo.nsmbu;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evvavo.nsmbu.SetupFolderCheck.Entry;
import org.evvavo.nsmbu.SetupFolderCheck.Kind;
import org.evvavo.nsmbu.SetupFolderCheck.Result;
import org.junit.Test;

public class SetupFolderCheckTest {
    /**
     * Maps a parent id to its children; a folder added empty gets no key, so listing it returns
     * List.of() through getOrDefault.
     */
    private final Map<String, List<Entry>> folders = new HashMap<>();
    private int listed;

    /** Adds paths below the root "r"; a trailing "/" makes an empty folder. */
    private SetupFolderCheckTest add(String... paths) {
        for (String path : paths) {
            String parent = "r";
            // split drops trailing empty strings, so "content/" yields the single name "content",
            // which the endsWith test marks as a folder.
            String[] names = path.split("/");
            for (int i = 0; i < names.length; i++) {
                String id = parent + "/" + names[i];
                List<Entry> list = folders.computeIfAbsent(parent, k -> new ArrayList<>());
                // Shared prefixes such as "A" in "A/B/x" and "A/y" are entered once, matched by
                // id.
                if (list.stream().noneMatch(e -> e.id.equals(id)))
                    list.add(new Entry(names[i], id, i < names.length - 1 || path.endsWith("/")));
                parent = id;
            }
        }
        return this;
    }

    private SetupFolderCheckTest game(String path) {
        // A complete game is code/red-pro2.rpx, meta/meta.xml and an empty content folder under
        // path; path must be "" or end in "/".
        return add(path + "code/red-pro2.rpx", path + "meta/meta.xml", path + "content/");
    }

    private void is(Kind kind, String document, String path, String label) throws Exception {
        Result result = SetupFolderCheck.check(id -> {
            listed++;
            return folders.getOrDefault(id, List.of());
        }, "r", label);
        assertEquals(kind, result.kind);
        assertEquals(document, result.document);
        assertEquals(path, result.path);
        assertEquals(kind == Kind.GAME || kind == Kind.SUBFOLDER, result.usable());
    }

    @Test
    public void chosenGameFolderOrOneGameOneOrTwoLevelsDownIsUsed() throws Exception {
        game("").add("other/");
        is(Kind.GAME, "r", "", null);
        folders.clear();
        game("A/B/").add("C/x", ".hidden/", "content/");
        is(Kind.SUBFOLDER, "r/A/B", "A/B", null);
        folders.clear();
        game("A/B/C/");
        is(Kind.NO_GAME, null, "", null);
        folders.clear();
        // Games under a dot-named folder or under a folder named content are expected to stay
        // unfound.
        game(".hidden/").game("content/code/");
        is(Kind.NO_GAME, null, "", null);
    }

    @Test
    public void partOfTheGameIsToldByItsFilesOrItsLabel() throws Exception {
        add("red-pro2.rpx");
        is(Kind.INSIDE_GAME, null, "code", "meta");
        folders.clear();
        add("meta.xml");
        is(Kind.INSIDE_GAME, null, "meta", "code");
        folders.clear();
        game("x/").add("y");
        // Label "content" wins over the game in x but "Content" does not; once the root is itself
        // a game, GAME wins over the label.
        is(Kind.INSIDE_GAME, null, "content", "content");
        is(Kind.SUBFOLDER, "r/x", "x", "Content");
        game("");
        is(Kind.GAME, "r", "", "content");
    }

    @Test
    public void incompleteOrSeveralGamesAreNamed() throws Exception {
        add("code/red-pro2.rpx/", "meta/meta.xml", "content/");
        is(Kind.NOT_THIS_GAME, null, "", null);
        folders.clear();
        // B's META.xml is in capitals, and only A is named as the incomplete game.
        add("A/code/", "A/meta/", "A/content/", "B/code/red-pro2.rpx", "B/meta/META.xml", "B/content/");
        is(Kind.NOT_THIS_GAME, null, "A", null);
        // A complete two-level game does not override the incomplete one-level A, but a complete
        // one-level E does.
        game("C/D/");
        is(Kind.NOT_THIS_GAME, null, "A", null);
        game("E/");
        is(Kind.SUBFOLDER, "r/E", "E", null);
        folders.clear();
        game("A/").game("B/C/").game("D/E/");
        is(Kind.SUBFOLDER, "r/A", "A", null);
        game("F/");
        is(Kind.SEVERAL, null, "A, F", null);
        folders.clear();
        game("B/C/").game("D/E/");
        is(Kind.SEVERAL, null, "B/C, D/E", null);
    }

    @Test
    public void searchStopsAtTwoHundredListedFolders() throws Exception {
        for (int i = 0; i < 300; i++) add(String.format("f%03d/", i));
        game("f198/");
        is(Kind.SUBFOLDER, "r/f198", "f198", null);
        folders.clear();
        for (int i = 0; i < 300; i++) add(String.format("f%03d/", i));
        game("f199/");
        // Exactly 200 listings are made before giving up, so f199's game is never reached while
        // f198's still was.
        listed = 0;
        is(Kind.NO_GAME, null, "", null);
        assertEquals(200, listed);
        folders.clear();
        for (int i = 0; i < 100; i++) add(String.format("f%03d/g/", i));
        game("f099/g/");
        is(Kind.NO_GAME, null, "", null);
    }
}
