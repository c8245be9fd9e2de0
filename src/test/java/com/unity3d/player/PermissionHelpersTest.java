/*
 * Checks the camera and location permission helpers against a live player activity with
 * Robolectric's shadows. Each test builds and sets up a fresh BelriNiaUnityPlayerActivity, and
 * requests and started intents are read back from its ShadowActivity. Camera checks go through
 * static no-argument calls, while location calls take the activity explicitly and must do nothing
 * for null. Permission grants and provider states are changed through the application and
 * LocationManager shadows between assertions.
 */
package com.unity3d.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelpersTest {
    private Activity activity;
    private ShadowActivity shadow;

    @Before
    public void start() {
        // setup runs the activity through its creation and resume, so the helpers see it as the
        // current activity.
        activity = Robolectric.buildActivity(BelriNiaUnityPlayerActivity.class).setup().get();
        shadow = shadowOf(activity);
    }

    @Test
    public void cameraPermissionIsCheckedAndRequestedWithCode100() {
        // No permission has been granted yet, so both checks start false.
        CameraPermissionHelper.Initialize();
        assertFalse(CameraPermissionHelper.HasCameraPermission());
        assertFalse(CameraPermissionHelper.ShouldShowRequestPermissionRationale());
        CameraPermissionHelper.RequestCameraPermission();
        // The request uses code 100 and asks for CAMERA alone.
        assertEquals(100, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadow.getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(CameraPermissionHelper.HasCameraPermission());

        // A second activity is created and then destroyed after Initialize. The request then lands
        // on the newly built activity, so the helper looks up the activity when it requests rather
        // than keeping the one present at Initialize.
        ActivityController<BelriNiaUnityPlayerActivity> destroyed = Robolectric.buildActivity(BelriNiaUnityPlayerActivity.class).setup();
        CameraPermissionHelper.Initialize();
        destroyed.pause().stop().destroy();
        Activity recreated = Robolectric.buildActivity(BelriNiaUnityPlayerActivity.class).setup().get();
        CameraPermissionHelper.RequestCameraPermission();
        assertEquals(100, shadowOf(recreated).getLastRequestedPermission().requestCode);
    }

    @Test
    public void locationCountsEitherGrantAndEitherProvider() {
        assertFalse(LocationPermissionHelper.hasLocationPermission(activity));
        LocationPermissionHelper.requestLocationPermission(activity);
        // One request with code 1001 asks for fine and coarse location together.
        assertEquals(1001, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadow.getLastRequestedPermission().requestedPermissions);
        // The coarse grant alone is enough for the check to turn true.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(LocationPermissionHelper.hasLocationPermission(activity));

        ShadowLocationManager location = shadowOf(activity.getSystemService(LocationManager.class));
        // isGPSEnabled is true when either the GPS or the network provider is on, and false only
        // when both are off.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(LocationPermissionHelper.isGPSEnabled(activity));
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(LocationPermissionHelper.isGPSEnabled(activity));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(LocationPermissionHelper.isGPSEnabled(activity));

        LocationPermissionHelper.openLocationSettings(activity);
        // Opening settings starts the system location-source settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadow.getNextStartedActivity().getAction());
    }

    @Test
    public void locationCallsWithoutActivityDoNothing() {
        // With a null activity the checks return false and the calls do nothing, so the live
        // activity records no request and no started activity.
        assertFalse(LocationPermissionHelper.hasLocationPermission(null));
        assertFalse(LocationPermissionHelper.isGPSEnabled(null));
        LocationPermissionHelper.requestLocationPermission(null);
        LocationPermissionHelper.openLocationSettings(null);
        assertNull(shadow.getLastRequestedPermission());
        assertNull(shadow.getNextStartedActivity());
    }
}
