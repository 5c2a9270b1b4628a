/*
 * Stand-in for AndroidX's FileProvider (androidx.core:core), which no registry here serves. As
 * AndroidX does, it takes the folder it shares from the cache-path of the provider's meta-data
 * android.support.FILE_PROVIDER_PATHS, and shares files inside it read only under
 * content://<authority>/<name>/<path in the folder>. Without that meta-data, or for a file
 * outside the folder, it throws IllegalArgumentException, as on a device.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileProvider extends ContentProvider {
    private static final String PATHS = "android.support.FILE_PROVIDER_PATHS";

    public static Uri getUriForFile(Context context, String authority, File file) {
        String[] share = cachePath(context, authority);
        try {
            String root = share[1] + File.separator;
            String path = file.getCanonicalPath();
            if (!path.startsWith(root)) throw new IllegalArgumentException("Fuera de " + root + ": " + file);
            return new Uri.Builder().scheme("content").authority(authority)
                    .path(share[0] + "/" + path.substring(root.length())).build();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The name and the canonical folder of the cache-path that the provider's meta-data names. */
    private static String[] cachePath(Context context, String authority) {
        PackageManager manager = context.getPackageManager();
        ProviderInfo info = manager.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        try (XmlResourceParser paths = info == null ? null : info.loadXmlMetaData(manager, PATHS)) {
            if (paths == null) throw new IllegalArgumentException("Falta " + PATHS + " en " + authority);
            for (int event = paths.next(); event != XmlPullParser.END_DOCUMENT; event = paths.next())
                if (event == XmlPullParser.START_TAG && paths.getName().equals("cache-path"))
                    return new String[]{paths.getAttributeValue(null, "name"),
                            new File(context.getCacheDir(), paths.getAttributeValue(null, "path")).getCanonicalPath()};
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException(e);
        }
        throw new IllegalArgumentException("Sin cache-path en " + PATHS);
    }

    /** The file a URI names, refused when it lies outside the shared folder. */
    private File file(Uri uri) throws FileNotFoundException {
        String[] share = cachePath(getContext(), uri.getAuthority());
        String path = uri.getPath();
        if (!path.startsWith("/" + share[0] + "/")) throw new FileNotFoundException(uri.toString());
        try {
            File root = new File(share[1]);
            File file = new File(root, path.substring(share[0].length() + 2)).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath() + File.separator)) throw new FileNotFoundException(uri.toString());
            return file;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode but r throws SecurityException in this stub, unlike AndroidX, which also opens
        // files for writing in modes such as w, wt or rw.
        if (!"r".equals(mode)) throw new SecurityException("Solo lectura");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = file(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        // The projection is ignored and both columns always come back, unlike AndroidX, which
        // returns only the columns asked for.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets text/plain here, unlike AndroidX, which takes the type from the file
        // extension and falls back to application/octet-stream.
        return "text/plain";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Delete always throws here, unlike AndroidX, which deletes the file and returns 1 or 0.
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
