/*
 * Picks one image from the gallery or takes one photo with the camera, reports a single outcome
 * through GalleryPhotoBridge, and finishes. onCreate reads the callback target and size limit from
 * the launching intent and chooses a path. Camera mode first gathers permissions and inserts a
 * MediaStore entry for the camera to write into; onActivityResult then tries several sources in
 * turn to get a cached file path. Every exit goes through sendResultAndFinish or
 * sendErrorAndFinish, which share the resultDelivered flag, so only the first outcome is
 * delivered. The camera URI is carried across recreation in the saved instance state.
 */
package com.unity3d.player;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class GalleryPhotoPickerActivity extends Activity {
    private static final String TAG = "AcmePhotoPicker";
    /**
     * These request codes identify this activity's own callbacks; onActivityResult and
     * onRequestPermissionsResult ignore any other code.
     */
    private static final int REQUEST_PICK_IMAGE = 42010;
    private static final int REQUEST_TAKE_PICTURE = 42011;
    private static final int REQUEST_CAMERA_PERMISSIONS = 42012;
    private static final String STATE_CAMERA_URI = "cameraUri";
    private static final String STATE_CAMERA_PATH = "cameraPath";

    private String targetObject;
    private String targetMethod;
    private int maxSize;
    /**
     * Content URI of the MediaStore entry inserted for the camera to write into. It is deleted
     * again on cancel, on a failed launch, or when the result cannot be read.
     */
    private Uri cameraUri;
    private String cameraPath;
    /**
     * Set by the first delivery of a result or an error. After that, later deliveries, permission
     * callbacks and activity results are ignored.
     */
    private boolean resultDelivered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        targetObject = intent.getStringExtra(GalleryPhotoBridge.EXTRA_TARGET_OBJECT);
        targetMethod = intent.getStringExtra(GalleryPhotoBridge.EXTRA_TARGET_METHOD);
        // Clamps the requested size from below. A missing extra gives 2048, a request of 300
        // becomes 512, and 4096 stays 4096.
        maxSize = Math.max(512, intent.getIntExtra(GalleryPhotoBridge.EXTRA_MAX_SIZE, 2048));

        // On recreation nothing is launched again. Only the camera state is restored, and the
        // pending outcome arrives later through onActivityResult.
        if (savedInstanceState != null) {
            String restoredUri = savedInstanceState.getString(STATE_CAMERA_URI);
            // onSaveInstanceState stores a missing URI as an empty string, so an empty value maps
            // back to null here.
            cameraUri = restoredUri == null || restoredUri.length() == 0 ? null : Uri.parse(restoredUri);
            cameraPath = savedInstanceState.getString(STATE_CAMERA_PATH);
            return;
        }

        String mode = intent.getStringExtra(GalleryPhotoBridge.EXTRA_MODE);
        // Any mode other than the take-picture constant, including a missing mode, opens the
        // gallery.
        if (GalleryPhotoBridge.MODE_TAKE_PICTURE.equals(mode)) {
            requestCameraAndLaunch();
        } else {
            launchGallery();
        }
    }

    private void requestCameraAndLaunch() {
        ArrayList<String> permissions = new ArrayList<String>();
        // Collects only the permissions that are still missing. The storage write permission is
        // checked only on API 28 and below.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // With nothing missing, the camera opens at once; otherwise launchCamera waits for
        // onRequestPermissionsResult.
        if (permissions.isEmpty()) {
            launchCamera();
            return;
        }
        try {
            requestPermissions(permissions.toArray(new String[0]), REQUEST_CAMERA_PERMISSIONS);
        } catch (RuntimeException exception) {
            Log.w(TAG, "Camera permission request failed.", exception);
            sendErrorAndFinish("无法请求相机权限，请在系统设置中允许相机访问");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA_PERMISSIONS || resultDelivered) {
            return;
        }
        // An empty grant array, as from an interrupted request, counts as a denial. Otherwise the
        // live camera permission is rechecked instead of reading grantResults by index, since the
        // request may have held one entry or two.
        boolean cameraGranted = grantResults.length != 0
                && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (!cameraGranted) {
            sendErrorAndFinish("未获得相机权限，可在系统设置中开启");
            return;
        }
        // On API 28 and below, storage may have been requested together with the camera and denied
        // on its own, so it is checked separately here.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            sendErrorAndFinish("未获得照片存储权限，可在系统设置中开启");
            return;
        }
        launchCamera();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nulls are saved as empty strings; onCreate turns an empty URI back into null.
        outState.putString(STATE_CAMERA_URI, cameraUri != null ? cameraUri.toString() : "");
        outState.putString(STATE_CAMERA_PATH, cameraPath != null ? cameraPath : "");
    }

    private void launchGallery() {
        Intent intent;
        // API 33 and newer use the system photo picker. Older versions use the document picker and
        // ask for a persistable read grant. If no activity handles the chosen intent, the legacy
        // ACTION_PICK on the image collection is tried. Any other failure reports an empty path as
        // a normal result rather than an error.
        if (Build.VERSION.SDK_INT >= 33) {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            intent.setType("image/*");
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }
        try {
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        } catch (ActivityNotFoundException exception) {
            Intent fallback = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            fallback.setType("image/*");
            try {
                startActivityForResult(fallback, REQUEST_PICK_IMAGE);
            } catch (Exception fallbackException) {
                sendResultAndFinish("");
            }
        } catch (Exception exception) {
            sendResultAndFinish("");
        }
    }

    private void launchCamera() {
        try {
            // The entry is created before the camera starts, so the camera writes to a known URI.
            // A null insert aborts with an error.
            cameraUri = createCameraOutputUri();
            if (cameraUri == null) {
                sendErrorAndFinish("无法创建拍照文件，请稍后重试");
                return;
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            // The URI is attached both as EXTRA_OUTPUT and as ClipData with read and write grant
            // flags, so the camera app receives access to write into it.
            intent.setClipData(ClipData.newRawUri("acme_camera", cameraUri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_TAKE_PICTURE);
        } catch (Exception exception) {
            Log.w(TAG, "launchCamera failed.", exception);
            // A failed launch removes the entry just inserted. ActivityNotFoundException gets a
            // different message from other failures.
            cleanupCameraOutputUri();
            String message = exception instanceof ActivityNotFoundException
                    ? "当前设备无法使用相机"
                    : "无法打开相机，请稍后重试";
            sendErrorAndFinish(message);
        }
    }

    private Uri createCameraOutputUri() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "acme_camera_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // RELATIVE_PATH is only set on API 29 and newer; on older versions the insert uses the
        // collection's default location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Acme");
        }

        Uri insertedUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        cameraPath = null;
        return insertedUri;
    }

    private void cleanupCameraOutputUri() {
        // Does nothing when there is no entry. Delete failures are swallowed, so cleanup cannot
        // stop a result from being delivered.
        if (cameraUri == null) {
            return;
        }
        try {
            getContentResolver().delete(cameraUri, null, null);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Outcomes that arrive after delivery, and request codes from elsewhere, are dropped.
        if (resultDelivered || (requestCode != REQUEST_PICK_IMAGE && requestCode != REQUEST_TAKE_PICTURE)) {
            return;
        }

        // Cancel or failure from either request deletes any camera entry and reports an empty
        // path. In gallery mode cameraUri is null, so the cleanup does nothing.
        if (resultCode != RESULT_OK) {
            cleanupCameraOutputUri();
            sendResultAndFinish("");
            return;
        }

        if (requestCode == REQUEST_PICK_IMAGE) {
            Uri uri = data != null ? data.getData() : null;
            // Below API 33 the document picker's URI gets a persistable read grant, using only the
            // read flag from the returned intent. Failures are ignored and the caching step still
            // runs.
            if (uri != null && Build.VERSION.SDK_INT < 33) {
                try {
                    int flags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
                    getContentResolver().takePersistableUriPermission(uri, flags);
                } catch (Exception ignored) {
                }
            }
            sendCachedUriAndFinish(uri);
            return;
        }

        // The camera sources are tried in order until one gives a non-empty path: the pre-inserted
        // URI, a URI returned in the intent, a Bitmap under the "data" extra, and finally
        // cameraPath if that file exists.
        String path = cameraUri != null ? GalleryPhotoBridge.CacheImage(cameraUri.toString(), maxSize) : "";
        // A pre-created entry that the camera left unreadable is deleted, as on cancel.
        if (path == null || path.length() == 0) {
            cleanupCameraOutputUri();
        }
        Uri returnedUri = data != null ? data.getData() : null;
        if ((path == null || path.length() == 0) && returnedUri != null) {
            path = GalleryPhotoBridge.CacheImage(returnedUri.toString(), maxSize);
        }
        if ((path == null || path.length() == 0) && data != null && data.getExtras() != null) {
            Object bitmapObject = data.getExtras().get("data");
            // Only a Bitmap under "data" is used; a value of any other type is skipped.
            if (bitmapObject instanceof Bitmap) {
                path = cacheReturnedBitmap((Bitmap) bitmapObject);
            }
        }
        if ((path == null || path.length() == 0) && cameraPath != null && new File(cameraPath).exists()) {
            path = cameraPath;
        }
        // If no source worked, the activity still finishes with an empty result rather than an
        // error, after logging which sources were present.
        if (path == null || path.length() == 0) {
            boolean hasExtras = data != null && data.getExtras() != null;
            Log.w(TAG, "camera returned RESULT_OK but no readable cached image. cameraUri=" + cameraUri
                    + ", returnedUri=" + returnedUri
                    + ", hasExtras=" + hasExtras);
        }
        Log.d(TAG, "camera result path: " + (path != null ? path : ""));
        sendResultAndFinish(path != null ? path : "");
    }

    private void sendCachedUriAndFinish(Uri uri) {
        // A null URI, or a null return from CacheImage, both end up reported as an empty path.
        if (uri == null) {
            sendResultAndFinish("");
            return;
        }
        String path = GalleryPhotoBridge.CacheImage(uri.toString(), maxSize);
        Log.d(TAG, "gallery result path: " + (path != null ? path : ""));
        sendResultAndFinish(path != null ? path : "");
    }

    /**
     * Writes the bitmap as JPEG at quality 90 to a uniquely named temp file under the cache
     * directory. Returns its absolute path, or an empty string on any failure. The finally block
     * closes the stream whether or not compression succeeded.
     */
    private String cacheReturnedBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        FileOutputStream output = null;
        try {
            File dir = new File(getCacheDir(), "acme_gallery/image");
            if (!dir.exists() && !dir.mkdirs()) {
                return "";
            }
            File outputFile = File.createTempFile("picked_camera_thumb_", ".jpg", dir);
            output = new FileOutputStream(outputFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
            output.flush();
            return outputFile.getAbsolutePath();
        } catch (Exception exception) {
            Log.w(TAG, "cacheReturnedBitmap failed.", exception);
            return "";
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void sendResultAndFinish(String path) {
        if (resultDelivered) {
            return;
        }
        // The flag is set before the bridge is called, so a second call is dropped even if the
        // bridge call throws. The launching mode is passed along with the path.
        resultDelivered = true;
        String mode = getIntent() != null ? getIntent().getStringExtra(GalleryPhotoBridge.EXTRA_MODE) : "";
        GalleryPhotoBridge.DeliverPickerResult(mode, path != null ? path : "", targetObject, targetMethod);
        finish();
        // Zero animation resources make the activity close without a visible transition.
        overridePendingTransition(0, 0);
    }

    /**
     * Works like sendResultAndFinish but passes a message to the bridge's error call. Both share
     * the same once-only flag.
     */
    private void sendErrorAndFinish(String message) {
        if (resultDelivered) {
            return;
        }
        resultDelivered = true;
        String mode = getIntent() != null ? getIntent().getStringExtra(GalleryPhotoBridge.EXTRA_MODE) : "";
        GalleryPhotoBridge.DeliverPickerError(mode, message, targetObject, targetMethod);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Back cancels the pick: any camera entry is removed, and an empty path is reported before the
     * activity finishes.
     */
    @Override
    public void onBackPressed() {
        cleanupCameraOutputUri();
        sendResultAndFinish("");
    }
}
