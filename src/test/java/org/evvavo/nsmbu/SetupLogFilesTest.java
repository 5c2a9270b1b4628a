/*
 * Tests SetupLogFiles: sources picks which files of a job folder are offered for sharing and under
 * what name, and copyTail copies the end of a log with a note on how much was cut. Files are
 * written under a temporary folder with chosen modification times so the choice of newest log can
 * be checked.
 */
package org.evvavo.nsmbu;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.*;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SetupLogFilesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Path at(String path) {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        return file.toPath();
    }

    private File write(String path, String text, long modified) throws Exception {
        // The time is set after writing, since writing updates it.
        File file = Files.writeString(at(path), text).toFile();
        file.setLastModified(modified);
        return file;
    }

    private void link(String path, String target) throws Exception {
        Files.createSymbolicLink(at(path), at(target));
    }

    private List<String> shared() throws Exception {
        List<String> names = new ArrayList<>();
        for (SetupLogFiles.Piece piece : SetupLogFiles.sources(new File(folder.getRoot(), "job")))
            names.add(piece.shareName + "=" + Files.readString(piece.file.toPath()));
        return names;
    }

    @Test
    public void sourcesShareTheStatusAndTheNewestNonEmptyRunLogPerName() throws Exception {
        assertTrue(SetupLogFiles.sources(null).isEmpty());
        assertTrue(shared().isEmpty());
        write("job/host.json", "host", 1);
        // Empty state.json is left out; for compile.log the empty newest run r3 is skipped, so
        // r2's "new" wins over r1, while link.log comes from r1.
        write("job/state.json", "", 1);
        write("job/checkpoints/r1/compile.log", "old", 1000);
        write("job/checkpoints/r1/link.log", "link", 1000);
        write("job/checkpoints/r2/compile.log", "new", 2000);
        write("job/checkpoints/r3/compile.log", "", 3000);
        assertEquals(List.of("setup-host.json=host", "setup-compile.log=new", "setup-link.log=link"), shared());
    }

    @Test
    public void sourcesNeverShareInputFilesOrFilesOutsideTheJob() throws Exception {
        write("job/input/disc.key", "secret", 1);
        write("outside.txt", "outside", 1);
        // Symlinks named like shared files but pointing into input or outside the job are not
        // shared.
        link("job/host.json", "job/input/disc.key");
        link("job/state.json", "outside.txt");
        link("job/checkpoints/r/compile.log", "job/input/disc.key");
        assertTrue(shared().isEmpty());
    }

    @Test
    public void copyTailAnnouncesTheOmittedBytesAndKeepsTheTail() throws Exception {
        File source = write("source.log", "0123456789", 1), copy = new File(folder.getRoot(), "copy.log");
        SetupLogFiles.copyTail(source, copy, 4);
        // Limit 4 on 10 bytes keeps 6789 and reports 6 omitted bytes; limit 10 copies everything
        // with no note, overwriting the earlier copy.
        assertEquals("... earlier log omitted (6 bytes) ...\n6789", Files.readString(copy.toPath()));
        SetupLogFiles.copyTail(source, copy, 10);
        assertEquals("0123456789", Files.readString(copy.toPath()));
    }
}
