/*
 * Stands in for the system around the app in tests: a documents provider serving a temporary
 * folder, a battery report and a way to tap on-screen buttons. install must run first, because it
 * creates the static root folder that file, game, find and query all resolve paths against. tree
 * and document build URIs whose document id is a path relative to root. find turns such a URI back
 * into a File. query and openFile then answer the content resolver from that File.
 */
package org.evvavo.nsmbu;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: the device around the app. A documents provider over a folder stands for what the
 * system's pickers hand the app (document ids are paths below that folder); it also reports a
 * battery and taps buttons on screen.
 */
public class Device extends ContentProvider {
    /**
     * The provider is registered under this authority, and tree and document build their URIs with
     * it, so URIs from either resolve to this provider.
     */
    static final String AUTHORITY = "org.evvavo.nsmbu.test.documents";
    /**
     * Shared by every static helper and by the provider instance. Each install replaces it, so
     * files written before a later install stay under the old folder.
     */
    static File root;

    /** Registers the provider over a new empty folder and reports a full, cool battery. */
    static File install() throws Exception {
        // A fresh temporary folder on each install, so one test never sees another test's files.
        root = Files.createTempDirectory("documents").toFile();
        Robolectric.setupContentProvider(Device.class, AUTHORITY);
        // Sent as a sticky broadcast, so later receivers registered for ACTION_BATTERY_CHANGED get
        // it at once. Level 90 of scale 100 is 90%, and BatteryManager reports temperature in
        // tenths of a degree Celsius, so 300 means 30.0 °C.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
        return root;
    }

    /** Writes a file below the folder, making its parents. */
    static File file(String path, String text) throws Exception {
        File file = new File(root, path);
        // For "pc/Game/code/red-pro2.rpx" this creates root/pc/Game/code first, so callers never
        // prepare folders.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A game folder: code/red-pro2.rpx, meta/meta.xml and content. */
    static void game(String path) throws Exception {
        // Each file's text includes the game path, for example "level pc/Game", so a test can tell
        // which copy reached the destination.
        file(path + "/code/red-pro2.rpx", "rpx " + path);
        file(path + "/meta/meta.xml", "<menu/>");
        file(path + "/content/level.szs", "level " + path);
    }

    /** Taps the button with this label in the activity's window. */
    static void click(Activity activity, int label) {
        // Failing with an AssertionError makes a missing or mislabelled button stop the test
        // instead of leaving the tap silently unperformed.
        if (!click(activity.getWindow().getDecorView(), activity.getString(label))) throw new AssertionError("no button " + activity.getString(label));
    }

    /**
     * Depth-first search that stops at the first match. performClick returns false when the button
     * has no click listener, and in that case the search goes on to later views.
     */
    private static boolean click(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return view.performClick();
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                if (click(((ViewGroup) view).getChildAt(index), label)) return true;
        return false;
    }

    /**
     * The path is the tree's document id. DocumentsContract encodes "/" so "pc/Game" stays a
     * single path segment.
     */
    static Uri tree(String path) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, path);
    }

    static Uri document(String path) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, path);
    }

    private static File find(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return new File(root, segments.get(segments.lastIndexOf("document") + 1));
    }

    @Override
    public boolean onCreate() {
        // Nothing to prepare here: the folder lives in the static root that install sets.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        File file = find(uri);
        // Columns follow the caller's projection in the caller's order, and each row is filled to
        // match it.
        MatrixCursor cursor = new MatrixCursor(projection);
        // A URI ending in "children" lists the folder's entries in File.listFiles order; any other
        // URI describes the document itself as one row.
        File[] rows = uri.getLastPathSegment().equals("children") ? file.listFiles() : new File[]{file};
        for (File row : rows) {
            Object[] values = new Object[projection.length];
            for (int index = 0; index < projection.length; index++) {
                switch (projection[index]) {
                    case DocumentsContract.Document.COLUMN_DOCUMENT_ID:
                        // Ids are paths relative to root, for example root/pc/Game gives
                        // "pc/Game", so an id read back can be passed straight to document or
                        // tree.
                        values[index] = root.toPath().relativize(row.toPath()).toString();
                        break;
                    case DocumentsContract.Document.COLUMN_DISPLAY_NAME:
                        values[index] = row.getName();
                        break;
                    case DocumentsContract.Document.COLUMN_MIME_TYPE:
                        // Folders are marked with the directory MIME type so callers can tell them
                        // from files; every file gets the same generic binary type.
                        values[index] = row.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream";
                        break;
                    case DocumentsContract.Document.COLUMN_SIZE:
                        // Folders report no size.
                        values[index] = row.isDirectory() ? null : row.length();
                        break;
                    default:
                        // Every column not named above, whatever it is, gets the file's
                        // modification time.
                        values[index] = row.lastModified();
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored: documents are always opened read-only.
        return ParcelFileDescriptor.open(find(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // No type, and insert, delete and update below change nothing; the provider only serves
        // reads.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        return 0;
    }
}
