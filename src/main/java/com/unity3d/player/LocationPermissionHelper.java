/*
 * Static helpers an Activity can call to check and request location permission, check whether
 * location providers are on, and open the system location settings. Each method logs under one tag
 * and returns false or does nothing when given a null activity. Permission counts as held if
 * either fine or coarse is granted, and location counts as on if either the GPS or the network
 * provider is enabled. The methods share no state, and a request's outcome is reported only
 * through the activity's own permission callback.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class LocationPermissionHelper
{
  /**
   * The activity's result handler tells this request apart only by this code, so any other request
   * in the same activity that also uses 1001 would be indistinguishable.
   */
  private static final int LOCATION_PERMISSION_REQUEST_CODE = 1001;
  private static final String TAG = "LocationPermission";

  public static boolean hasLocationPermission(Activity activity)
  {
    if (activity == null)
    {
      Log.e(TAG, "Activity is null!");
      return false;
    }

    boolean fineLocation = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    boolean coarseLocation = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    Log.d(TAG, "Fine Location: " + fineLocation + ", Coarse Location: " + coarseLocation);

    // Coarse alone is enough to return true, so true does not guarantee precise location.
    return fineLocation || coarseLocation;
  }

  public static void requestLocationPermission(Activity activity)
  {
    if (activity == null)
    {
      Log.e(TAG, "Activity is null, cannot request permission!");
      return;
    }

    Log.d(TAG, "Requesting location permissions...");
    // Both permissions are requested together, so the user may grant only approximate location.
    // The result comes back through the activity's onRequestPermissionsResult with
    // LOCATION_PERMISSION_REQUEST_CODE.
    ActivityCompat.requestPermissions(activity, new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION }, LOCATION_PERMISSION_REQUEST_CODE);
  }

  public static boolean isGPSEnabled(Activity activity)
  {
    if (activity == null)
    {
      Log.e(TAG, "Activity is null!");
      return false;
    }

    try
    {
      LocationManager locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
      // getSystemService may return null here, and that case is reported as disabled rather than
      // dereferenced.
      if (locationManager == null)
      {
        Log.e(TAG, "LocationManager is null!");
        return false;
      }

      boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
      Log.d(TAG, "GPS Enabled: " + gpsEnabled + ", Network Enabled: " + networkEnabled);

      // Despite the method name, this is true when only the network provider is on, so a device
      // with GPS off but network location on still passes.
      return gpsEnabled || networkEnabled;
    }
    catch (Exception e)
    {
      // Any exception from the provider checks is reported as disabled instead of reaching the
      // caller.
      Log.e(TAG, "Error checking GPS status: " + e.getMessage());
      return false;
    }
  }

  public static void openLocationSettings(Activity activity)
  {
    if (activity == null)
    {
      Log.e(TAG, "Activity is null!");
      return;
    }

    try
    {
      Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
      // This returns as soon as the settings screen is launched, and nothing here observes the
      // user's choice, so the caller has to check isGPSEnabled again afterwards.
      activity.startActivity(intent);
      Log.d(TAG, "Opening location settings...");
    }
    catch (Exception e)
    {
      // A failed launch, for example when no activity handles the settings intent, is only logged
      // and the caller gets no signal.
      Log.e(TAG, "Failed to open location settings: " + e.getMessage());
    }
  }
}
