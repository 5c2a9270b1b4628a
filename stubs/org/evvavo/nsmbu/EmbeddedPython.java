/*
 * Stand-in for the embedded Python runtime that runs the port's build on the device. checksum is
 * real. execute runs a small stand-in of the build on the job it is given: it reads the imported
 * input, "compiles" each of its files into a digest and writes a placeholder game library, with
 * the state, logs and readiness record that the app reads.
 */
package org.evvavo.nsmbu;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class EmbeddedPython {
    private static final String[] STAGES = {"extract", "translate", "compile", "link"};
    private static final String[] LOGS = {"extract.log", "translation.log", "compile.log", "link.log"};

    private EmbeddedPython() {}

    /** Lowercase hex SHA-256 of a bundled asset. */
    static String checksum(Context context, String asset, ResourceVerifier.Control control) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = context.getAssets().open(asset)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1;) {
                control.checkpoint();
                digest.update(buffer, 0, read);
            }
        }
        return SetupImport.hex(digest.digest());
    }

    static void execute(Context context, String module, String arguments, ResourceVerifier.Control checkpoint) throws Exception {
        JSONArray list = new JSONArray(arguments);
        File jobFile = null;
        for (int index = 0; index + 1 < list.length(); index++)
            if (list.getString(index).equals("--job")) jobFile = new File(list.getString(index + 1));
        if (jobFile == null) throw new IOException(module + ": falta --job");
        File job = jobFile.getParentFile();
        JSONObject manifest = SetupStore.read(jobFile);
        JSONObject input = manifest.getJSONObject("input");
        File logs = new File(job, "checkpoints/" + System.currentTimeMillis());
        JSONObject state = new JSONObject().put("schema", 1);
        File dump = new File(job, input.getString("path"));
        boolean folder = input.getString("kind").equals("folder");
        File game = folder ? dump : new File(job, "game");
        List<File> models = new ArrayList<>();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        File library = new File(job, "build/libmain.so");
        for (int stage = 0; stage < STAGES.length; stage++) {
            checkpoint.checkpoint();
            write(job, state.put("state", "running").put("last_event", new JSONObject().put("stage", STAGES[stage]).put("state", "running")));
            StringBuilder log = new StringBuilder();
            if (stage == 0) {
                step(job, state, () -> {
                    if (!folder) {
                        game.mkdirs();
                        Files.copy(dump.toPath(), new File(game, "dump").toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    log.append("game files in ").append(game).append('\n');
                });
            } else if (stage == 1) {
                list(game, models);
                for (File model : models) log.append("translated ").append(model.getName()).append('\n');
            } else if (stage == 2) {
                // The checkpoint is polled between files, outside the steps, so a pause is no failure.
                for (File model : models) {
                    checkpoint.checkpoint();
                    step(job, state, () -> {
                        try (InputStream content = new FileInputStream(model)) {
                            digest.update(Bytes.read(content));
                        }
                        log.append("compiled ").append(model.getName()).append('\n');
                        int done = models.indexOf(model) + 1;
                        write(job, state.put("compile", new JSONObject().put("completed", done).put("in_progress", 0)
                                .put("total", models.size()).put("seconds_remaining", models.size() - done)));
                    });
                }
            } else {
                step(job, state, () -> {
                    library.getParentFile().mkdirs();
                    Files.write(library.toPath(), ("stand-in game library " + SetupImport.hex(digest.digest()) + " port " + manifest.optString("port_revision")
                            + " compiler " + manifest.getJSONObject("compiler").optString("identity") + "\n").getBytes(StandardCharsets.UTF_8));
                    log.append("linked ").append(library).append('\n');
                });
            }
            String name = LOGS[stage];
            step(job, state, () -> {
                logs.mkdirs();
                Files.write(new File(logs, name).toPath(), log.toString().getBytes(StandardCharsets.UTF_8));
            });
        }
        SetupStore.write(new File(job, "ready.json"), new JSONObject().put("schema", 1)
                .put("port_revision", manifest.getString("port_revision"))
                .put("compiler_identity", manifest.getJSONObject("compiler").getString("identity"))
                .put("library", library.getPath()).put("game", game.getPath()));
        write(job, state.put("state", "ready_to_activate").put("last_event", new JSONObject().put("stage", "link").put("state", "done")));
    }

    private interface Step {
        void run() throws Exception;
    }

    /** Runs a step of the build; its failure is recorded in state.json before it is thrown on. */
    private static void step(File job, JSONObject state, Step step) throws Exception {
        try {
            step.run();
        } catch (Exception e) {
            write(job, state.put("state", "failed").put("error", String.valueOf(e.getMessage())));
            throw e;
        }
    }

    private static void write(File job, JSONObject state) throws Exception {
        SetupStore.write(new File(job, "state.json"), state.put("updated", System.currentTimeMillis() / 1000.0));
    }

    private static void list(File folder, List<File> files) {
        File[] children = folder.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) list(child, files);
            else files.add(child);
        }
    }
}
