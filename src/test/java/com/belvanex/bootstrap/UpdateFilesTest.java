/*
 * Drives the update file provider through the app's ContentResolver as another app would. It
 * writes three bytes to the path UpdateFiles.file names and reads the size back through a query.
 * It then opens the uri asking for read-write and expects reads to work but writes to fail.
 * Finally it expects another name under the same authority, and each insert, update and delete, to
 * be refused.
 */
package com.belvanex.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateFilesTest {

    @Test
    public void servesTheOneFileReadOnlyAndRefusesChanges() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The file has to exist before the query, and three known bytes make the size check exact.
        Files.write(UpdateFiles.file(context).toPath(), new byte[]{1, 2, 3});
        ContentResolver resolver = context.getContentResolver();
        Uri uri = UpdateFiles.uriFor();

        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals(3, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        // Read-write is requested on purpose: the provider must still hand back a descriptor that
        // cannot write.
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "rw")) {
            assertEquals(3, new FileInputStream(pfd.getFileDescriptor()).available());
            try {
                new FileOutputStream(pfd.getFileDescriptor()).write(9);
                fail("written through a read-only descriptor");
            } catch (IOException expected) {
            }
        }
        try {
            // Same authority but another file name: refusal must come as FileNotFoundException,
            // not as a served file.
            resolver.openFileDescriptor(Uri.parse("content://" + UpdateFiles.AUTHORITY + "/other.apk"), "r");
            fail("served another name");
        } catch (FileNotFoundException expected) {
        }
        try {
            resolver.insert(uri, null);
            fail("insert");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            resolver.update(uri, null, null, null);
            fail("update");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            resolver.delete(uri, null, null);
            fail("delete");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
