/*
 * Drives GalleryPhotoBridge's static entry points against the in-memory media store and checks
 * what reaches the game through UnityPlayer.sentMessages. Each test installs an empty store and
 * launches the player activity through ChatHarness. Picking and taking a picture go bridge, then
 * GalleryPhotoPickerActivity, then the system picker or a permission prompt, and the test plays
 * each step's reply by hand. Recent-image paging, thumbnail sizing and CacheImage reuse are
 * checked by decoding the written files' bounds.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics lets Bitmap encoding and decoding produce real images, so the decoded widths and
 * heights below carry meaning.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryPhotoBridgeTest {
    private ActivityController<BelriNiaUnityPlayerActivity> controller;

    @Before
    public void start() {
        // The store must be registered and emptied before the activity starts, so the bridge
        // resolves media uris against it.
        FakeMediaStore.install();
        controller = ChatHarness.launch();
    }

    @After
    public void stop() {
        ChatHarness.finish(controller);
    }

    /** Opens the picker activity that the bridge started, as Android would. */
    private GalleryPhotoPickerActivity picker() {
        // Robolectric only records the start, so the picker is built by hand from the recorded
        // intent after checking that it targets the picker class.
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(GalleryPhotoPickerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GalleryPhotoPickerActivity.class, intent).create().get();
    }

    private static List<String> sent() {
        // Entries read "object|method|argument", so the argument is whatever follows the second
        // separator.
        return UnityPlayer.sentMessages;
    }

    @Test
    public void pickImageCachesThePickedImageAndHandsItToTheGameOnce() {
        // A 1200x900 image is picked with size 100, and the cached file asserted below is 300
        // pixels wide.
        Uri image = FakeMediaStore.add(1, FakeMediaStore.jpeg(1200, 900));
        // The sequence taken here is the baseline that every later result is counted from.
        int before = GalleryPhotoBridge.GetResultSequence();
        GalleryPhotoBridge.PickImage("Gallery", "OnPicked", 100);
        GalleryPhotoPickerActivity picker = picker();
        // The picker asks the system photo picker for a result, and the test answers as the system
        // with the stored image's uri.
        Intent system = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, system.getAction());
        shadowOf(picker).receiveResult(system, Activity.RESULT_OK, new Intent().setData(image));

        String path = sent().get(sent().size() - 1).substring("Gallery|OnPicked|".length());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        assertEquals(300, bounds.outWidth);
        assertEquals("image/jpeg", bounds.outMimeType);
        assertTrue(picker.isFinishing());
        assertEquals(before + 1, GalleryPhotoBridge.GetResultSequence());
        // A result is handed out only to its own kind and only once. After that, an empty kind
        // still gets "" while the sequence is past the given value (before), and null once the
        // given value is current (before + 1).
        assertNull(GalleryPhotoBridge.ConsumeLastResult("takePicture", before));
        assertEquals(path, GalleryPhotoBridge.ConsumeLastResult("pickImage", before));
        assertNull(GalleryPhotoBridge.ConsumeLastResult("pickImage", before));
        assertEquals("", GalleryPhotoBridge.ConsumeLastResult("", before));
        assertNull(GalleryPhotoBridge.ConsumeLastResult("", before + 1));

        // A cancelled pick still sends a message, with an empty path, and still advances the
        // sequence.
        GalleryPhotoBridge.PickImage("Gallery", "OnPicked", 100);
        picker = picker();
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Gallery|OnPicked|", sent().get(sent().size() - 1));
        assertEquals(before + 2, GalleryPhotoBridge.GetResultSequence());
    }

    @Test
    public void takePictureAsksForTheCameraAndARefusalDeliversAnEmptyPath() {
        // Taking a picture first makes the picker request the camera permission with code 42012; a
        // denial sends an empty path and finishes the picker.
        GalleryPhotoBridge.TakePicture("Gallery", "OnShot", 2048);
        GalleryPhotoPickerActivity picker = picker();
        assertEquals(42012, shadowOf(picker).getLastRequestedPermission().requestCode);
        picker.onRequestPermissionsResult(42012, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Gallery|OnShot|", sent().get(sent().size() - 1));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void recentImagesPageByRowsAndSkipUnreadableOnes() throws Exception {
        // With the read permission granted, the query runs without a prompt.
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Ids are added 3, 2, 1 so the store lists 3 first, and id 2 has no bytes.
        Uri newest = FakeMediaStore.add(3, FakeMediaStore.jpeg(300, 200));
        FakeMediaStore.add(2, null);
        Uri oldest = FakeMediaStore.add(1, FakeMediaStore.jpeg(200, 300));

        // Page 0 of size 2 covers rows 3 and 2, but unreadable 2 is skipped and the page keeps
        // reading into row 1. Page 1 of size 2 starts at row offset 2, which is id 1 again: pages
        // step by store rows, not by returned items.
        JSONArray first = new JSONArray(GalleryPhotoBridge.QueryRecentImages(0, 2, 128));
        assertEquals(2, first.length());
        assertEquals(newest.toString(), first.getJSONObject(0).getString("uri"));
        assertEquals(oldest.toString(), first.getJSONObject(1).getString("uri"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(first.getJSONObject(0).getString("thumbnailPath"), bounds);
        // The 300x200 image scales so its longer side is 128, giving a width of 128.
        assertEquals(128, bounds.outWidth);

        JSONArray second = new JSONArray(GalleryPhotoBridge.QueryRecentImages(1, 2, 128));
        assertEquals(1, second.length());
        assertEquals(oldest.toString(), second.getJSONObject(0).getString("uri"));
        // A page size of zero yields an empty JSON array.
        assertEquals("[]", GalleryPhotoBridge.QueryRecentImages(0, 0, 128));
        // With orientation 90 the thumbnail comes back 200x300, so the 64 limit now falls on the
        // height.
        FakeMediaStore.orientations.put(3L, 90);
        BitmapFactory.decodeFile(new JSONArray(GalleryPhotoBridge.QueryRecentImages(0, 1, 64)).getJSONObject(0).getString("thumbnailPath"), bounds);
        assertEquals(64, bounds.outHeight);
        // The debug text reports each permission as NAME=value.
        assertTrue(GalleryPhotoBridge.GetPhotoAccessDebugInfo().contains("READ_MEDIA_IMAGES=true"));
    }

    @Test
    public void cacheImageReusesTheCachedFileAndRejectsEmptyInput() {
        Uri image = FakeMediaStore.add(1, FakeMediaStore.jpeg(100, 100));
        // The first call decodes the image and writes a cached file for this uri and size 256.
        String path = GalleryPhotoBridge.CacheImage(image.toString(), 256);
        long written = new File(path).lastModified();
        // The entry's bytes become unreadable; the unchanged path and timestamp show the second
        // call reused the file without reading the image.
        FakeMediaStore.add(1, null);
        assertEquals(path, GalleryPhotoBridge.CacheImage(image.toString(), 256));
        assertEquals(written, new File(path).lastModified());
        // A different size doesn't reuse the 256 file, and with unreadable bytes it gets "" both
        // times.
        assertNotEquals(path, GalleryPhotoBridge.CacheImage(image.toString(), 1024));
        assertEquals("", GalleryPhotoBridge.CacheImage(image.toString(), 1024));
        assertEquals("", GalleryPhotoBridge.CacheImage("", 256));
        assertEquals("", GalleryPhotoBridge.CacheImage(null, 256));
    }
}
