/*
 * Lets Unity pick or shoot photos, browse recent gallery images and cache images as JPEG files.
 * PickImage and TakePicture start GalleryPhotoPickerActivity with a mode, a callback target and a
 * size of at least 512. Outcomes come back through DeliverPickerResult or DeliverPickerError.
 * These either hand off to the native chat plugin or store the path in a numbered result slot,
 * which Unity can poll or receive through UnitySendMessage. QueryRecentImages and CacheImage turn
 * MediaStore images into cache files through cacheBitmap, which loads a platform thumbnail or a
 * sampled decode, then scales, rotates and compresses it. The three static result fields are
 * shared and read or written only under the class lock.
 */
package com.unity3d.player;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GalleryPhotoBridge {
	private static final String TAG = "SampleAppPhotoBridge";
	static final String EXTRA_MODE = "mode";
	static final String EXTRA_TARGET_OBJECT = "targetObject";
	static final String EXTRA_TARGET_METHOD = "targetMethod";
	static final String EXTRA_MAX_SIZE = "maxSize";

	static final String MODE_PICK_IMAGE = "pickImage";
	static final String MODE_TAKE_PICTURE = "takePicture";

	/**
	 * Incremented once per stored result and never reset or lowered, so a caller can compare it
	 * with the last value it saw to detect a new result. Calls routed to the native chat plugin do
	 * not touch it.
	 */
	private static int resultSequence = 0;
	/**
	 * Mode and path of the newest stored result; ConsumeLastResult blanks both to empty strings
	 * but leaves the sequence alone.
	 */
	private static String resultMode = "";
	private static String resultPath = "";

	private GalleryPhotoBridge() {
	}

	/**
	 * Target methods prefixed "NativeAndroidChat:" go to the chat plugin and skip the sequence,
	 * the stored slot and Unity. Every other call bumps the sequence, stores mode and path with
	 * nulls as empty strings, and sends the path to Unity only when both target names are
	 * non-empty. Otherwise the result stays available by polling alone.
	 */
	static synchronized void DeliverPickerResult(String mode, String path, String targetObject, String targetMethod) {
		// Requests made by the native chat plugin are routed back to it instead of Unity.
		if (targetMethod != null && targetMethod.startsWith("NativeAndroidChat:")) {
			NativeAndroidChatPlugin.OnPhotoPicked(targetMethod, path != null ? path : "");
			return;
		}
		resultSequence++;
		resultMode = mode != null ? mode : "";
		resultPath = path != null ? path : "";
		Log.d(TAG, "DeliverPickerResult seq=" + resultSequence + ", mode=" + resultMode + ", path=" + resultPath);
		if (targetObject != null && targetObject.length() > 0 && targetMethod != null && targetMethod.length() > 0) {
			UnityPlayer.UnitySendMessage(targetObject, targetMethod, resultPath);
		}
	}

	/**
	 * For non-chat targets a failure is reported as a normal result with an empty path, so Unity
	 * sees "" and the sequence still advances.
	 */
	static void DeliverPickerError(String mode, String path, String targetObject, String targetMethod) {
		if (targetMethod != null && targetMethod.startsWith("NativeAndroidChat:")) {
			NativeAndroidChatPlugin.OnPhotoPickFailed(targetMethod, path);
			return;
		}
		DeliverPickerResult(mode, "", targetObject, targetMethod);
	}

	public static synchronized int GetResultSequence() {
		return resultSequence;
	}

	/**
	 * Returns null when nothing newer than lastSeenSeq exists or when a non-empty expectedMode
	 * differs from the stored mode. After a read, the mode is blank, so a repeat call with the
	 * same lastSeenSeq and expectedMode "pickImage" gets null, while one with an empty
	 * expectedMode gets "".
	 */
	public static synchronized String ConsumeLastResult(String expectedMode, int lastSeenSeq) {
		if (resultSequence <= lastSeenSeq) {
			return null;
		}
		if (expectedMode != null && expectedMode.length() > 0 && !expectedMode.equals(resultMode)) {
			return null;
		}
		String value = resultPath != null ? resultPath : "";
		resultMode = "";
		resultPath = "";
		return value;
	}

	public static void PickImage(String targetObject, String targetMethod, int maxSize) {
		StartPickerActivity(MODE_PICK_IMAGE, targetObject, targetMethod, maxSize);
	}

	public static void TakePicture(String targetObject, String targetMethod, int maxSize) {
		StartPickerActivity(MODE_TAKE_PICTURE, targetObject, targetMethod, maxSize);
	}

	/**
	 * Without a current activity the request is silently dropped and no result is ever delivered.
	 */
	private static void StartPickerActivity(String mode, String targetObject, String targetMethod, int maxSize) {
		Activity activity = UnityPlayer.currentActivity;
		if (activity == null) {
			return;
		}

		Intent intent = new Intent(activity, GalleryPhotoPickerActivity.class);
		intent.putExtra(EXTRA_MODE, mode);
		intent.putExtra(EXTRA_TARGET_OBJECT, targetObject != null ? targetObject : "");
		intent.putExtra(EXTRA_TARGET_METHOD, targetMethod != null ? targetMethod : "");
		// Sizes below 512 are raised, so maxSize 256 reaches the picker as 512.
		intent.putExtra(EXTRA_MAX_SIZE, Math.max(512, maxSize));
		activity.startActivity(intent);
	}

	/**
	 * Returns a JSON array of objects holding "uri" and "thumbnailPath", newest first by
	 * DATE_ADDED. Any failure, a missing activity or a non-positive limit yields "[]".
	 */
	public static String QueryRecentImages(int offset, int limit, int previewSize) {
		Activity activity = UnityPlayer.currentActivity;
		if (activity == null || limit <= 0) {
			return "[]";
		}

		Log.d(TAG, "QueryRecentImages offset=" + offset + ", limit=" + limit + ", permissions=" + GetPhotoAccessDebugInfo());
		JSONArray results = new JSONArray();
		Cursor cursor = null;
		try {
			ContentResolver resolver = activity.getContentResolver();
			// From Q onward the external volume is named explicitly; older releases use the legacy
			// external content uri.
			Uri collection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
					? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
					: MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			String[] projection = new String[] {
					MediaStore.Images.Media._ID,
					MediaStore.Images.Media.ORIENTATION,
					MediaStore.Images.Media.MIME_TYPE,
					MediaStore.Images.Media.DISPLAY_NAME
			};
			cursor = resolver.query(
					collection,
					projection,
					null,
					null,
					MediaStore.Images.Media.DATE_ADDED + " DESC");
			if (cursor == null) {
				Log.w(TAG, "QueryRecentImages cursor is null.");
				return "[]";
			}

			// Only _ID is required; the other columns may be absent (index -1), and orientation
			// then defaults to 0 and mime type and name to null.
			int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
			int orientationIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
			int mimeTypeIndex = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
			int displayNameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
			int skipped = 0;
			while (cursor.moveToNext() && results.length() < limit) {
				// Offset counts cursor rows rather than returned items, so with offset 20 the
				// first 20 rows are skipped even if some of them would have failed to cache.
				if (skipped < Math.max(0, offset)) {
					skipped++;
					continue;
				}

				long id = cursor.getLong(idIndex);
				int orientation = orientationIndex >= 0 ? cursor.getInt(orientationIndex) : 0;
				Uri imageUri = ContentUris.withAppendedId(collection, id);
				String mimeType = mimeTypeIndex >= 0 ? cursor.getString(mimeTypeIndex) : null;
				String displayName = displayNameIndex >= 0 ? cursor.getString(displayNameIndex) : null;
				// Rows whose thumbnail cannot be cached are skipped and not counted toward limit,
				// so the loop reads further rows to fill the page.
				String thumbnailPath = cacheBitmap(activity, imageUri, orientation, previewSize, "thumb");
				if (thumbnailPath == null || thumbnailPath.length() == 0) {
					Log.w(TAG, "Failed to cache thumbnail for uri: " + imageUri + ", mime=" + mimeType + ", name=" + displayName);
					continue;
				}

				JSONObject item = new JSONObject();
				item.put("uri", imageUri.toString());
				item.put("thumbnailPath", thumbnailPath);
				results.put(item);
			}
			Log.d(TAG, "QueryRecentImages result count: " + results.length());
		} catch (Throwable ex) {
			Log.w(TAG, "QueryRecentImages failed.", ex);
			return "[]";
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return results.toString();
	}

	/**
	 * Produces a full-size copy in the "image" folder with a floor of 512 pixels, turned upright
	 * using MediaStore orientation. Returns "" on any failure.
	 */
	public static String CacheImage(String uriString, int maxSize) {
		Activity activity = UnityPlayer.currentActivity;
		if (activity == null || uriString == null || uriString.length() == 0) {
			return "";
		}

		try {
			Uri uri = Uri.parse(uriString);
			int orientation = queryOrientation(activity.getContentResolver(), uri);
			String cachedPath = cacheBitmap(activity, uri, orientation, Math.max(512, maxSize), "image");
			return cachedPath != null ? cachedPath : "";
		} catch (Throwable ex) {
			Log.w(TAG, "CacheImage failed for uri: " + uriString, ex);
			return "";
		}
	}

	/**
	 * Reports the SDK level and three photo permission states for logging; a permission that
	 * throws on check reads as false.
	 */
	public static String GetPhotoAccessDebugInfo() {
		Activity activity = UnityPlayer.currentActivity;
		if (activity == null) {
			return "activity=null";
		}

		StringBuilder builder = new StringBuilder();
		builder.append("sdk=").append(Build.VERSION.SDK_INT);
		builder.append(", READ_EXTERNAL_STORAGE=").append(hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE));
		builder.append(", READ_MEDIA_IMAGES=").append(hasPermission(activity, Manifest.permission.READ_MEDIA_IMAGES));
		builder.append(", READ_MEDIA_VISUAL_USER_SELECTED=").append(hasPermission(activity, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED));
		return builder.toString();
	}

	private static boolean hasPermission(Activity activity, String permission) {
		try {
			return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
		} catch (Throwable ignored) {
			return false;
		}
	}

	/**
	 * Reads the ORIENTATION column for one uri, falling back to 0 when there is no row or column
	 * or the query fails.
	 */
	private static int queryOrientation(ContentResolver resolver, Uri uri) {
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, new String[] { MediaStore.Images.Media.ORIENTATION }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
				return index >= 0 ? cursor.getInt(index) : 0;
			}
		} catch (Throwable ignored) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}

	/**
	 * Checks the MediaStore mime type and display name first. When no row is readable or the query
	 * throws, it checks the resolver's type and the last path segment instead.
	 */
	private static boolean isSupportedImageUri(ContentResolver resolver, Uri uri) {
		Cursor cursor = null;
		try {
			cursor = resolver.query(
					uri,
					new String[] {
							MediaStore.Images.Media.MIME_TYPE,
							MediaStore.Images.Media.DISPLAY_NAME
					},
					null,
					null,
					null);
			if (cursor != null && cursor.moveToFirst()) {
				int mimeTypeIndex = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
				int displayNameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
				return isSupportedImageFormat(
						mimeTypeIndex >= 0 ? cursor.getString(mimeTypeIndex) : null,
						displayNameIndex >= 0 ? cursor.getString(displayNameIndex) : null);
			}
		} catch (Throwable ignored) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// Fall back to the resolver's type and the uri's last segment.
		return isSupportedImageFormat(resolver.getType(uri), uri.getLastPathSegment());
	}

	/**
	 * A match on one of five image mime types is enough; failing that, the lower-cased name must
	 * end in a matching extension. A null name with an unknown mime type is rejected.
	 */
	private static boolean isSupportedImageFormat(String mimeType, String displayName) {
		if (mimeType != null) {
			String lowerMimeType = mimeType.toLowerCase();
			if ("image/jpeg".equals(lowerMimeType)
					|| "image/png".equals(lowerMimeType)
					|| "image/heic".equals(lowerMimeType)
					|| "image/heif".equals(lowerMimeType)
					|| "image/webp".equals(lowerMimeType)) {
				return true;
			}
		}

		if (displayName == null) {
			return false;
		}

		String lowerDisplayName = displayName.toLowerCase();
		return lowerDisplayName.endsWith(".jpg")
				|| lowerDisplayName.endsWith(".jpeg")
				|| lowerDisplayName.endsWith(".png")
				|| lowerDisplayName.endsWith(".heic")
				|| lowerDisplayName.endsWith(".heif")
				|| lowerDisplayName.endsWith(".webp");
	}

	/**
	 * Returns an absolute path to a non-empty JPEG, or "" when the directory cannot be created or
	 * loading or writing fails.
	 */
	private static String cacheBitmap(Activity activity, Uri uri, int orientation, int maxSize, String folder) {
		File cacheDir = new File(activity.getCacheDir(), "sampleapp_gallery/" + folder);
		if (!cacheDir.exists() && !cacheDir.mkdirs()) {
			return "";
		}

		String baseName = "image".equals(folder) ? "library_" : "";
		// The name combines the uri hash in hex with the size, for example "<hex>_256.jpg" in
		// thumb and "library_<hex>_1024.jpg" in image. The same uri at a different size gets its
		// own file.
		String fileName = baseName + Integer.toHexString(uri.toString().hashCode()) + "_" + maxSize + ".jpg";
		File outputFile = new File(cacheDir, fileName);
		// An existing non-empty file is reused without decoding, so a stale or zero-orientation
		// file is never rebuilt here.
		if (outputFile.exists() && outputFile.length() > 0) {
			return outputFile.getAbsolutePath();
		}

		Bitmap scaledBitmap = null;
		Bitmap rotatedBitmap = null;
		FileOutputStream outputStream = null;
		try {
			// Only thumbnails try the platform thumbnail first. Before Q, or when that returns
			// null, full decoding is used instead. The platform thumbnail is already upright, so
			// only a decoded bitmap is turned by the orientation.
			if ("thumb".equals(folder)) {
				scaledBitmap = loadThumbnailBitmap(activity.getContentResolver(), uri, maxSize);
				if (scaledBitmap != null) {
					orientation = 0;
				}
			}
			if (scaledBitmap == null) {
				scaledBitmap = decodeScaledBitmap(activity.getContentResolver(), uri, maxSize);
			}
			if (scaledBitmap == null) {
				return "";
			}

			rotatedBitmap = rotateBitmap(scaledBitmap, orientation);
			outputStream = new FileOutputStream(outputFile);
			// Quality 88 JPEG regardless of the source format; the cache name always ends in .jpg.
			rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 88, outputStream);
			outputStream.flush();
			return outputFile.getAbsolutePath();
		} catch (Throwable ex) {
			Log.w(TAG, "cacheBitmap failed for uri: " + uri, ex);
			// A partly written file is removed so the existence check above does not later reuse
			// it.
			if (outputFile.exists()) {
				outputFile.delete();
			}
			return "";
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception ignored) {
				}
			}
			// rotateBitmap returns its input when no rotation is needed, so both references can
			// point to one bitmap; this guard keeps it from being recycled twice.
			if (rotatedBitmap != null && rotatedBitmap != scaledBitmap) {
				rotatedBitmap.recycle();
			}
			if (scaledBitmap != null) {
				scaledBitmap.recycle();
			}
		}
	}

	/**
	 * Returns null before Q or on any error, which makes cacheBitmap fall back to a full decode.
	 */
	private static Bitmap loadThumbnailBitmap(ContentResolver resolver, Uri uri, int maxSize) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			return null;
		}

		try {
			// The platform may return a bitmap larger than requested, so scaleDown still enforces
			// maxSize.
			Bitmap thumbnail = resolver.loadThumbnail(uri, new Size(maxSize, maxSize), null);
			return thumbnail != null ? scaleDown(thumbnail, maxSize) : null;
		} catch (Throwable ex) {
			Log.w(TAG, "loadThumbnail failed for uri: " + uri, ex);
			return null;
		}
	}

	/**
	 * The bounds pass doubles sampleSize until both sides fit. For 4000x3000 and maxSize 1024:
	 * 4000/1 and 4000/2 are too large, and 4000/4 = 1000 fits, so sampleSize is 4. The decode is
	 * then about 1000x750, and scaleDown leaves it unchanged.
	 */
	private static Bitmap decodeScaledBitmap(ContentResolver resolver, Uri uri, int maxSize) throws Exception {
		// First pass reads only the bounds to pick a power-of-two sample size.
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		InputStream inputStream = null;
		try {
			inputStream = resolver.openInputStream(uri);
			BitmapFactory.decodeStream(inputStream, null, bounds);
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}

		int sampleSize = 1;
		// Failed bounds reads report non-positive sizes; clamping to 1 keeps the loop finite and
		// sampleSize at 1.
		int sourceWidth = Math.max(1, bounds.outWidth);
		int sourceHeight = Math.max(1, bounds.outHeight);
		while ((sourceWidth / sampleSize) > maxSize || (sourceHeight / sampleSize) > maxSize) {
			sampleSize *= 2;
		}

		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.inSampleSize = Math.max(1, sampleSize);
		decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		try {
			inputStream = resolver.openInputStream(uri);
			Bitmap sampledBitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions);
			if (sampledBitmap == null) {
				return null;
			}
			return scaleDown(sampledBitmap, maxSize);
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}

	/**
	 * Keeps the aspect ratio and fits the longer side to maxSize. For example, 1000x750 with
	 * maxSize 512 gives scale 0.512 and 512x384. The source is recycled when a new bitmap replaces
	 * it, so callers must use only the returned bitmap.
	 */
	private static Bitmap scaleDown(Bitmap sourceBitmap, int maxSize) {
		int width = sourceBitmap.getWidth();
		int height = sourceBitmap.getHeight();
		int largestSide = Math.max(width, height);
		if (largestSide <= maxSize) {
			return sourceBitmap;
		}

		float scale = maxSize / (float) largestSide;
		int targetWidth = Math.max(1, Math.round(width * scale));
		int targetHeight = Math.max(1, Math.round(height * scale));
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, targetWidth, targetHeight, true);
		if (scaledBitmap != sourceBitmap) {
			sourceBitmap.recycle();
		}
		return scaledBitmap;
	}

	private static Bitmap rotateBitmap(Bitmap sourceBitmap, int rotationDegrees) {
		// Folds any angle into 0..359, so -90 becomes 270 and 450 becomes 90.
		int normalizedRotation = ((rotationDegrees % 360) + 360) % 360;
		if (normalizedRotation == 0) {
			return sourceBitmap;
		}

		Matrix matrix = new Matrix();
		matrix.postRotate(normalizedRotation);
		// Filtering is on, and a 90 or 270 turn swaps width and height in the new bitmap; the
		// source is left for the caller to recycle.
		return Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
	}
}
