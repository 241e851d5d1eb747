/*
 * Takes one position snapshot when constructed and answers later queries from it. Nothing updates
 * it afterwards, so a fresh reading needs a new instance. showSettingsAlert is the fallback when
 * no position came back.
 */
package com.solvevik.instinctivedrivesapp.api;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

/**
 * Reads the last known position of an enabled provider: GPS, else the network. Tracking counts as
 * enabled only when a position was read.
 */
public class GPSTracker {
    private Context mContext;
    private Location location;

    public GPSTracker(Context context) {
        mContext = context;

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS is chosen whenever it is enabled, even if only the network provider has a stored
        // position; in that case location stays null.
        String provider = null;
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        }

        // With no enabled provider or no fine-location permission, location stays null and
        // tracking reports disabled without any prompt.
        if (provider != null && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Returns a cached fix, which may be old, or null when the provider has none.
            location = locationManager.getLastKnownLocation(provider);
        }
    }

    public boolean getIsGPSTrackingEnabled() {
        return location != null;
    }

    /**
     * Precondition: getIsGPSTrackingEnabled returned true, because location is null otherwise.
     */
    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    /**
     * Offers to open the location settings.
     */
    public void showSettingsAlert() {
        // The builder needs a context that can show dialogs, such as an activity.
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setTitle("Location Settings");
        alert.setMessage("Your position is not available. Do you want to turn on location in the settings?");
        alert.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alert.setNegativeButton("Cancel", null);
        alert.show();
    }
}
