package com.unity3d.player;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class CameraPermissionHelper {
    /**
     * The permission result arrives in the activity's onRequestPermissionsResult with this request
     * code.
     */
    private static final int CAMERA_PERMISSION_CODE = 100;
    /**
     * This is cached on first use and refreshed when Initialize is called again or when the cached
     * activity has been destroyed, so a recreated activity replaces the old instance.
     */
    private static Activity currentActivity;

    // 设置当前Activity
    public static void Initialize() {
        currentActivity = UnityPlayer.currentActivity;
    }

    // 检查相机权限
    public static boolean HasCameraPermission() {
        if (currentActivity == null || currentActivity.isDestroyed()) {
            Initialize();
        }
        return ContextCompat.checkSelfPermission(currentActivity,
            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    // 请求相机权限
    public static void RequestCameraPermission() {
        if (currentActivity == null || currentActivity.isDestroyed()) {
            Initialize();
        }
        ActivityCompat.requestPermissions(currentActivity,
            new String[]{Manifest.permission.CAMERA},
            CAMERA_PERMISSION_CODE);
    }

    // 检查是否应该显示权限说明
    public static boolean ShouldShowRequestPermissionRationale() {
        if (currentActivity == null || currentActivity.isDestroyed()) {
            Initialize();
        }
        // This returns false both before the first request and after the user chose not to be
        // asked again.
        return ActivityCompat.shouldShowRequestPermissionRationale(currentActivity,
            Manifest.permission.CAMERA);
    }
}
