/*
 * Shows a delivery person's position on a map, read from the Realtime Database through GeoFire
 * under the country node taken from the session. onCreate loads the session and the delivery
 * person id from the launching intent. The map callback then checks that GPS is on and that a
 * location permission is held before it starts the Google Play services location client and the
 * first read. Each fix of this device's own location calls subscribeLocation again, which redraws
 * a single marker and recentres the camera. A denied permission closes the screen, and onDestroy
 * stops the device updates.
 */
package com.ixvodor;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.ixvodor.util.AppUtils;
import com.ixvodor.util.Session;
import androidx.fragment.app.FragmentActivity;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.LocationCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

public class MainCommandeTraking extends FragmentActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private SupportMapFragment mapFragment;
    private GoogleMap map;
    /**
     * Last position read for the delivery person; both stay null until the first non-null GeoFire
     * result.
     */
    private Double longitude, latitude;
    private DatabaseReference dbRef;
    /**
     * The one marker on the map, replaced rather than added to on each update.
     */
    private Marker marker;
    private LocationManager locationManager;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private TextView statusText;
    private FirebaseAuth auth;
    /**
     * Key of the delivery person's node under Users, taken from the intent extra livreur_id.
     */
    private String livreurId;

    private void loadLivreurId() {
        // Requires the launching intent to carry extras: getExtras() returns null when the intent
        // has none, and this call then throws.
        livreurId = getIntent().getExtras().getString("livreur_id");
    }

    private void subscribeLocation() {
        // The path is <pays>/Users/<livreurId>, and GeoFire reads the key location below it, so
        // the position must be stored there in the format GeoFire writes.
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference(Session.personnel.getPays()).child("Users");
        new GeoFire(ref.child(livreurId)).getLocation("location", new LocationCallback() {
            @Override
            public void onLocationResult(String key, GeoLocation point) {
                // point is null until the delivery person's first position is stored.
                if (point == null) return;
                latitude = point.latitude;
                longitude = point.longitude;
                // The location client may not exist yet if this update arrives before onMapReady() reached
                // buildApiClient().
                if (apiClient == null) buildApiClient();
                // Removing the previous marker first keeps exactly one marker on the map.
                if (marker != null) marker.remove();
                marker = map.addMarker(
                        new MarkerOptions()
                                .position(new LatLng(latitude, longitude))
                                .title("Livreur")
                );
                // Zoom 15 is applied on every update, so any pan or zoom by the user is undone at
                // the next position.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15));
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Only reports the error; nothing retries here, though the next device fix calls
                // subscribeLocation again.
                Toast.makeText(getApplicationContext(), "Erreur: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initViews() {
        LinearLayout linearLayoutBottom = findViewById(R.id.linearLayoutBottom);
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        statusText = findViewById(R.id.tv_indication);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        auth = FirebaseAuth.getInstance();
        // Reads Session.personnel, so loadPersonnelFromPrefs() must have run first. auth.getCurrentUser() is
        // called without a null check, so a signed-in user is assumed.
        dbRef = FirebaseDatabase.getInstance().getReference(Session.personnel.getPays())
                .child("Users")
                .child(auth.getCurrentUser().getUid());
    }

    private void setupBackButton() {
        findViewById(R.id.iv_backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Opens the system location settings when GPS is off but does not wait: setup below
        // continues whatever the user chooses there.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Setup proceeds if either fine or coarse location is granted. Only when both are
            // missing is permission requested, and this method then stops until
            // onRequestPermissionsResult calls it again.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // 654 is the request code matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 654);
                return;
            }
        }
        buildApiClient();
        // setMyLocationEnabled needs a location permission, which the check above ensures on API
        // 23 and later.
        map.setMyLocationEnabled(true);
        statusText.setText("Suivi du livreur...");
        subscribeLocation();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_demande_traking);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map callback reads locationManager and statusText, which initViews sets below, so
        // both fields must be ready before the callback runs.
        mapFragment.getMapAsync(this);
        // Must run before initViews and subscribeLocation, which both read
        // Session.personnel.getPays().
        AppUtils.loadPersonnelFromPrefs(this);
        loadLivreurId();
        initViews();
        setupBackButton();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 654: {
                // Only the first result is checked, which is fine location in the requested order,
                // so granting coarse location alone also closes the screen. An empty array, as
                // returned when the request is interrupted, counts as a denial.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(MainCommandeTraking.this, "Problème de permission...", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                // Re-running onMapReady with the stored map repeats the checks and, with
                // permission now held, starts the client and the read.
                onMapReady(map);
                return;
            }
        }
    }

    /**
     * Each call builds and connects a new client and overwrites apiClient; the outcome arrives in
     * onConnected or onConnectionFailed.
     */
    protected synchronized void buildApiClient() {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        apiClient = builder.build();
        apiClient.connect();
    }

    /**
     * The permission check is repeated here because connection can complete independently of onMapReady().
     * Without either permission, no updates are requested.
     */
    @Override
    public void onConnected(Bundle bundle) {
        locationRequest = new LocationRequest();
        // Fixes are requested every 5000 ms at high accuracy, and may arrive as often as every
        // 3000 ms when other requests produce them.
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(3000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // Passing this as the listener routes each fix to onLocationChanged.
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);

    }

    /**
     * Suspension is ignored; nothing requests updates again here.
     */
    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Failure is ignored, so no device fixes arrive and the position is read only by onMapReady's
     * own call.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // The device's own position is not used; each fix only serves as the trigger to read the
        // delivery person's stored position again.
        subscribeLocation();
    }

    @Override
    protected void onDestroy() {
        // The fixes stop with the screen, so a closed screen no longer receives them.
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
            apiClient.disconnect();
        }
        super.onDestroy();
    }
}
