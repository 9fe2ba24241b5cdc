/*
 * Serves one file, NAME in the app's external files directory, through a read-only content URI:
 * uriFor builds the URI, file locates the backing path, openFile and query answer for it, and
 * insert, delete and update all throw. clear deletes that file together with its same-named .part
 * file.
 */
package com.belvanex.bootstrap;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A read-only view of the downloaded update file, handed out through
 * {@link #uriFor()}.
 */
public final class UpdateFiles extends ContentProvider {

    static final String AUTHORITY = "com.belvanex.bootstrap.updates";
    private static final String NAME = "Belvanex-update.apk";

    /**
     * The last path segment is the fixed file name, which openFile checks, so this is the only URI
     * it will open.
     */
    static Uri uriFor() {
        return Uri.parse("content://" + AUTHORITY + "/" + NAME);
    }

    static File file(Context context) {
        return new File(context.getExternalFilesDir(null), NAME);
    }

    /** Remove the payload and any partial download. */
    static void clear(Context context) {
        File file = file(context);
        for (File f : new File[]{file, new File(file.getPath() + ".part")}) {
            if (f.isFile()) f.delete();
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Context context = getContext();
        // A missing context or any other last segment is reported as not found rather than opening
        // an arbitrary path.
        if (context == null || !NAME.equals(uri.getLastPathSegment())) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        // The requested mode is ignored; the descriptor is always opened read-only.
        return ParcelFileDescriptor.open(file(context), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Context context = getContext();
        // Without a context the size is 0, and File.length also gives 0 when the file does not
        // exist.
        long size = context == null ? 0 : file(context).length();
        MatrixCursor c = new MatrixCursor(new String[]{
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // Always exactly one row carrying both columns, whatever the projection, selection or URI,
        // so a receiver can show a name and size.
        c.addRow(new Object[]{NAME, size});
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI, checked or not, reports the APK MIME type.
        return "application/vnd.android.package-archive";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
