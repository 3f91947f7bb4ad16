/*
 * Finds the device's position and offers it as the activity result. onCreate checks for fine or
 * coarse location permission: with either, it calls findLocation at once; otherwise it asks for
 * both, and onRequestPermissionsResult calls findLocation if either is granted. findLocation
 * either uses a last known fix or registers locationListener for updates. Every fix goes through
 * showLocation, which stores it in location and enables the button, so the button only becomes
 * usable once location is set. onDestroy unregisters the listener.
 */
package com.almebex.app.lib.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.almebex.app.lib.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Picks the address's point for the address screens (started for result 301). No map library is
 * to be had, so the point is the device's own location: the last one the GPS or network provider
 * knows, or else one update asked of them. "Use this location" returns it with RESULT_OK as the
 * String extras "latitude" and "longitude"; with no location, or on close, the result stays
 * RESULT_CANCELED with no data.
 */
public class MapActivity extends AppCompatActivity {
    /**
     * The request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1;
    public Context mContext;
    public Toolbar mToolbar;
    public TextView txtLocation;
    public Button btnUseLocation;
    private LocationManager locationManager;
    /**
     * The fix that is shown on screen and returned; null until showLocation runs.
     */
    private Location location;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location newLocation) {
            // Unregisters on the first fix, so only one update is ever used.
            locationManager.removeUpdates(this);
            showLocation(newLocation);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        mContext = this;

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("Set Location");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.baseline_close_white_24);

        txtLocation = findViewById(R.id.txtLocation);
        btnUseLocation = findViewById(R.id.btnUseLocation);
        // Stays disabled until showLocation has a fix to return.
        btnUseLocation.setEnabled(false);
        btnUseLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // String.valueOf of a double, so a latitude of 12.5 is sent as "12.5".
                data.putExtra("latitude", String.valueOf(location.getLatitude()));
                data.putExtra("longitude", String.valueOf(location.getLongitude()));
                setResult(RESULT_OK, data);
                finish();
            }
        });

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Either permission is enough to look for a location.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            findLocation();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // One grant of the two is enough. An empty grantResults, as when the request is
            // cancelled, falls through to the no-permission text.
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    findLocation();
                    return;
                }
            }
            txtLocation.setText(R.string.map_no_permission);
        }
    }

    /**
     * The last known point of GPS, else of the network provider; with neither, one update is asked
     * of the first enabled provider.
     */
    @SuppressWarnings("MissingPermission")
    private void findLocation() {
        // GPS comes first in both loops, so its fix or its updates are preferred over the network
        // provider's.
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) {
                showLocation(last);
                return;
            }
        }
        for (String provider : providers) {
            if (locationManager.isProviderEnabled(provider)) {
                txtLocation.setText(R.string.map_finding);
                // A minimum time of 0 ms and a minimum distance of 0 m ask for the first update as
                // soon as the provider has one.
                locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
                return;
            }
        }
        // Reached only when there is no last known fix and neither provider is enabled.
        txtLocation.setText(R.string.map_no_location);
    }

    private void showLocation(Location found) {
        location = found;
        // Fills the two placeholders of the map_location string with the latitude and longitude as
        // text.
        txtLocation.setText(getString(R.string.map_location, String.valueOf(found.getLatitude()), String.valueOf(found.getLongitude())));
        btnUseLocation.setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        // Stops pending updates if the screen closes before a fix arrives.
        locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
