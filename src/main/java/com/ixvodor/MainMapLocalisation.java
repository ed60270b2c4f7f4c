/*
 * Lets the user pick a location on a Google map, starting from the device's fused location and
 * letting a tap override it, and hands the chosen point back through Session.localisation. The
 * flow runs from onCreate through getMapAsync to onMapReady, which may open the location settings
 * and asks for location permission when it is missing. buildApiClient then connects, and
 * onConnected starts location updates. Each fix in onLocationChanged reveals the controls, moves
 * the marker and camera, and writes the point to the Realtime Database through GeoFire; updates
 * stop in onDestroy.
 */
package com.ixvodor;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.ixvodor.model.MyLocalisation;
import com.ixvodor.util.AppUtils;
import com.ixvodor.util.Session;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.common.ConnectionResult;

public class MainMapLocalisation extends AppCompatActivity implements OnMapReadyCallback,GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private SupportMapFragment mapFragment;
    private TextView indicationText;
    private ProgressBar progressBar;
    private GoogleMap googleMap;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private LocationManager locationManager;
    private boolean hasMapClickListener;
    /**
     * Becomes true on the first map tap and is never reset, so from then on only taps move the
     * selection.
     */
    private boolean pointTapped;
    /**
     * Null until the first fix or tap; the confirm button will not finish while it is null.
     */
    private LatLng selectedPosition;
    /**
     * The single marker on the map; it is removed before each new one is added.
     */
    private Marker selectedMarker;

    // variable pour enregistrer la position de  l'utilisateurs dans la banque de donnees
    private DatabaseReference userDatabaseRef;
    private GeoFire geoFire;
    private FirebaseAuth firebaseAuth;

    private void initViews(){
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        indicationText = (TextView) findViewById(R.id.tv_indication);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.custumGrey), PorterDuff.Mode.MULTIPLY);
        firebaseAuth = FirebaseAuth.getInstance();

        // GeoFire stores points under this user's node: the Realtime Database path named by
        // Session.personnel.getPays(), then Users, then the uid, which needs a signed-in user.
        userDatabaseRef = FirebaseDatabase.getInstance().getReference(Session.personnel.getPays()).child("Users").child(firebaseAuth.getCurrentUser().getUid());
        geoFire = new GeoFire(userDatabaseRef);
    }

    /**
     * Called on every fix. It hides the progress bar, shows the bottom bar and sets the confirm
     * handler again; that handler stores the selection in Session.localisation and closes the
     * screen.
     */
    private void showMapControls(){
        progressBar.setVisibility(View.GONE);
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        findViewById(R.id.bottom).setVisibility(View.VISIBLE);
        indicationText.setText("Vous pouvez cliquer sur la carte pour selectionner votre emplacement");
        findViewById(R.id.cv_commander).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(selectedPosition == null){
                    Toast.makeText(MainMapLocalisation.this, "Veuillez patientez...", Toast.LENGTH_SHORT).show();
                }else{
                    Session.localisation = new MyLocalisation(selectedPosition);
                    finish();
                }
            }
        });
        findViewById(R.id.cv_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }



    /**
     * Built only after the permission check in onMapReady passes; this activity registers itself
     * for the connection callbacks, so connect() leads to onConnected or onConnectionFailed.
     */
    protected synchronized void buildApiClient() {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        apiClient = builder.build();
        apiClient.connect();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;

        // With GPS off, the system location settings screen is opened, and the rest of this method
        // still runs.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Permission counts as missing only when both fine and coarse are refused. The request
            // returns here, and onRequestPermissionsResult calls onMapReady again when it is
            // granted.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainMapLocalisation.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 653);
                return;
            }
        }
        buildApiClient();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Updates are asked for about every 65000 ms, never faster than every 60000 ms, at high
        // accuracy.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(65000);
        locationRequest.setFastestInterval(60000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The check is repeated because requestLocationUpdates needs the permission at the
            // moment of the call.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainMapLocalisation.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 653);
                return;
            }
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_map_localisation);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        AppUtils.loadPersonnelFromPrefs(this);

        initViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 653 matches the requests made in onMapReady and onConnected. Once granted, the map setup runs
        // again; a refusal closes the picker.
        if (requestCode == 653) {
            if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Toast.makeText(this, "Problème de permission...", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            onMapReady(googleMap);
        }
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
       showMapControls();
        // A point the user tapped stays chosen; later fixes no longer replace it.
        if (pointTapped) return;

        selectedPosition = new LatLng(location.getLatitude(), location.getLongitude());
        // Until a tap happens, every fix is written to the database under the key location before
        // the marker moves.
        geoFire.setLocation("location", new GeoLocation(selectedPosition.latitude, selectedPosition.longitude));

        if (selectedMarker != null)
            selectedMarker.remove();
        selectedMarker = googleMap.addMarker(new MarkerOptions().position(selectedPosition).title("Vous"));
        // Zoom 16.5 is passed as a float, here and in the tap handler alike.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(selectedPosition, (float) 16.5));

        // onLocationChanged runs on every location update. This flag keeps the tap handler from being installed
        // more than once.
        if (!hasMapClickListener) {
            // A tap replaces the marker, the selection and the stored location with the tapped
            // point and sets pointTapped, so onLocationChanged returns early from then on.
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    if (selectedMarker != null)
                        selectedMarker.remove();
                    selectedPosition = latLng;
                    pointTapped = true;
                    geoFire.setLocation("location", new GeoLocation(selectedPosition.latitude, selectedPosition.longitude));
                    selectedMarker = googleMap.addMarker(new MarkerOptions().position(selectedPosition).title("Vous"));
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(selectedPosition, (float) 16.5));
                }
            });
            hasMapClickListener = true;
        }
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
