/*
 * Serves files to other apps through content URIs that carry an absolute file path in a "path"
 * query parameter under the authority package name + ".files". getUriForFile builds such URIs, and
 * getType, openFile and query each read the same parameter back. Files are opened read-only;
 * insert, delete and update change nothing.
 */
package com.brariza.app;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * Минимальный ContentProvider для передачи файлов.
 * Получает абсолютный путь к файлу через URI query параметр ?path=...
 */
public class BerlogaFileProvider extends ContentProvider {

    /**
     * appendQueryParameter percent-encodes the path, so "/x/a b.jpg" appears encoded and
     * getQueryParameter decodes it again.
     */
    public static Uri getUriForFile(Context context, File file) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".files")
                .appendQueryParameter("path", file.getAbsolutePath())
                .build();
    }

    @Override
    public String getType(Uri uri) {
        // The MIME type comes from the text after the last dot, lowercased: "photo.JPG" gives
        // "jpg" and image/jpeg. With no dot or an unknown extension, such as "/a.b/file" yielding
        // "b/file", the result is application/octet-stream.
        String path = uri != null ? uri.getQueryParameter("path") : null;
        if (path != null) {
            int idx = path.lastIndexOf('.');
            if (idx >= 0) {
                String ext = path.substring(idx + 1).toLowerCase(Locale.US);
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                if (mime != null) return mime;
            }
        }
        return "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri != null ? uri.getQueryParameter("path") : null;
        if (path == null || path.isEmpty()) {
            throw new FileNotFoundException("Empty path");
        }
        File f = new File(path);
        // Missing paths and directories are reported as not found.
        if (!f.exists() || !f.isFile()) {
            throw new FileNotFoundException(path);
        }
        // Opens the file read-only whatever mode the caller asks for.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs,
                        String sortOrder) {
        String path = uri != null ? uri.getQueryParameter("path") : null;
        File f = path != null ? new File(path) : null;
        // The default projection is name and size, as OpenableColumns clients expect. Unknown
        // columns stay null, and a missing path yields "file" and 0.
        if (projection == null) projection = new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                row[i] = f != null ? f.getName() : "file";
            } else if (OpenableColumns.SIZE.equals(projection[i])) {
                row[i] = f != null && f.exists() ? f.length() : 0L;
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values,
                      String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public boolean onCreate() {
        return true;
    }
}
