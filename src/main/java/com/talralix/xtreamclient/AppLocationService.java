package com.talralix.xtreamclient;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known location: GPS first, then the network provider.
 */
public class AppLocationService {

    private final LocationManager locationManager;

    public AppLocationService(Context context) {
        // This is null when the service is unavailable, and getLocation() then returns null.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The last known location, or null when no provider has one (or access is refused). */
    public Location getLocation() {
        if (locationManager == null) {
            return null;
        }
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        // A provider that throws is skipped, so the network provider is still tried after a
        // failure on GPS.
        for (String provider : providers) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
