/*
 * Answers MediaStore image queries, file opens and thumbnail requests from two static in-memory
 * maps, registered under the media authority so code using a ContentResolver reads these images.
 * Tests call install to clear both maps and register the provider, then add entries with add and
 * jpeg, and may set orientations directly. query builds cursor rows from the maps, openFile copies
 * an entry's bytes into a temp file, and openTypedAssetFile decodes that file and rotates it by
 * the stored orientation. Because the maps are static, every provider instance and test sees the
 * same state until install runs again.
 */
package com.unity3d.player;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/** The device's photo library for the tests: images held in memory, listed newest first. */
public class FakeMediaStore extends ContentProvider {
    /**
     * The collection uri: query treats it as "every image" and matches any other uri by its last
     * path segment.
     */
    static final Uri IMAGES = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
    /**
     * Insertion order is the order query lists rows in, so tests add the newest image first;
     * putting an existing id again replaces its bytes but keeps its slot.
     */
    static final Map<Long, byte[]> images = new LinkedHashMap<>();
    /** The orientation column of an image, 0 when not set. */
    static final Map<Long, Integer> orientations = new HashMap<>();

    /** Registers the store with no images. */
    static void install() {
        // Both maps are static and outlive a test, so they are emptied before registering or
        // earlier images would leak into the next test.
        images.clear();
        orientations.clear();
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Adds an image (null bytes: one that can't be read) and returns its uri. */
    static Uri add(long id, byte[] bytes) {
        // A null entry still appears in query results, but openFile throws FileNotFoundException
        // for it.
        images.put(id, bytes);
        return ContentUris.withAppendedId(IMAGES, id);
    }

    /**
     * A solid-colour image of the given size at JPEG quality 90; only its dimensions matter to
     * callers.
     */
    static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up: all state lives in the static maps.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The cursor's columns are exactly the caller's projection; selection, args and sortOrder
        // are ignored.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (long id : images.keySet()) {
            // An item uri such as ".../3" matches only the entry whose id renders as "3"; the
            // collection uri matches them all.
            if (uri.equals(IMAGES) || uri.getLastPathSegment().equals(String.valueOf(id))) {
                MatrixCursor.RowBuilder row = cursor.newRow();
                for (String column : projection) {
                    // Each column is answered by name, and any column not named here gets the
                    // orientation. With id 3 at orientation 90, the projection [_ID, DISPLAY_NAME,
                    // ORIENTATION] yields the row (3, "3.jpg", 90).
                    row.add(MediaStore.Images.Media._ID.equals(column) ? id
                            : MediaStore.Images.Media.MIME_TYPE.equals(column) ? "image/jpeg"
                            : MediaStore.Images.Media.DISPLAY_NAME.equals(column) ? id + ".jpg"
                            : orientations.getOrDefault(id, 0));
                }
            }
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // An unknown id and a null entry both end in the FileNotFoundException below.
        byte[] bytes = images.get(ContentUris.parseId(uri));
        if (bytes == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return file(bytes);
    }

    /** The platform's thumbnail: the image turned upright by its orientation. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeType, Bundle opts) throws FileNotFoundException {
        // The requested size in opts is ignored, so the full-size image comes back, only rotated:
        // a 300x200 entry at orientation 90 becomes 200x300.
        Bitmap image = BitmapFactory.decodeStream(new ParcelFileDescriptor.AutoCloseInputStream(openFile(uri, "r")));
        Matrix upright = new Matrix();
        upright.postRotate(orientations.getOrDefault(ContentUris.parseId(uri), 0));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), upright, true)
                .compress(Bitmap.CompressFormat.JPEG, 90, out);
        // UNKNOWN_LENGTH lets the reader read to the end of the temp file.
        return new AssetFileDescriptor(file(out.toByteArray()), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    /**
     * Writes the bytes to a new temp file and opens it read-only; IOException is rethrown as
     * FileNotFoundException to fit the provider method signatures.
     */
    private static ParcelFileDescriptor file(byte[] bytes) throws FileNotFoundException {
        try {
            File file = File.createTempFile("media", ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // values are ignored, and the new id is the current count plus 100 (two stored images give
        // id 102), stored with null bytes so the entry can't be opened.
        return add(images.size() + 100, null);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Reports one deleted row when the id existed, otherwise zero.
        return images.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Changes nothing and reports zero rows.
        return 0;
    }
}
