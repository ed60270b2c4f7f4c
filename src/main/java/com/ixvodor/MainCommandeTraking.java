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
import com.google.android.gms.common.api.f_2;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.g_2;

public class MainCommandeTraking extends b.j.a.e_2 implements com.google.android.gms.maps.e_2, f_2.b_2, f_2.c_2, com.google.android.gms.location.c_2 {

    private SupportMapFragment mapFragment;
    private com.google.android.gms.maps.c_2 map;
    private Double longitude, latitude;
    private com.google.firebase.database.d_2 dbRef;
    private com.google.android.gms.maps.model.c_2 marker;
    private LocationManager locationManager;
    private f_2 apiClient;
    private LocationRequest locationRequest;
    private TextView statusText;
    private FirebaseAuth auth;
    private String livreurId;

    /**
     * Callers must start this activity with extras holding "livreur_id". With no extras at all,
     * getExtras() returns null and this line throws. With no such key, livreurId is null.
     */
    private void loadLivreurId() {
        livreurId = getIntent().getExtras().getString("livreur_id");
    }

    /**
     * Listens on the delivery person's node under the session's pays and "Users", the same country
     * and "Users" segments as dbRef. Needs livreurId and map set before it runs.
     */
    private void subscribeLocation() {
        com.google.firebase.database.d_2 ref = g_2.b().d(Session.personnel.getPays()).g("Users");
        new c.c.a.b_2(ref.g(livreurId)).b("location", new c.c.a.d_2() {
            @Override
            public void b(String key, c.c.a.c_2 point) {
                latitude = point.a;
                longitude = point.b;
                // The location client may not exist yet if this update arrives before g() reached
                // buildApiClient().
                if (apiClient == null) buildApiClient();
                // The previous marker is handled before being replaced, so only the latest
                // position is tracked.
                if (marker != null) marker.a();
                marker = map.a(
                        new com.google.android.gms.maps.model.d_2()
                                .y(new LatLng(latitude, longitude))
                                .z("Livreur")
                );
                // Recentres the camera on the new position at zoom level 15 on every update.
                map.c(com.google.android.gms.maps.b_2.a(new LatLng(latitude, longitude), 15));
            }

            @Override
            public void a(com.google.firebase.database.b_2 error) {
                Toast.makeText(getApplicationContext(), "Erreur: " + error.g(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initViews() {
        LinearLayout linearLayoutBottom = findViewById(R.id.linearLayoutBottom);
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        statusText = findViewById(R.id.tv_indication);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        auth = FirebaseAuth.getInstance();
        // Reads Session.personnel, so loadPersonnelFromPrefs() must have run first. auth.d() is
        // called without a null check, so a signed-in user is assumed.
        dbRef = g_2.b().d(Session.personnel.getPays())
                .g("Users")
                .g(auth.d().j());
        new c.c.a.b_2(dbRef);
    }

    private void setupBackButton() {
        findViewById(R.id.iv_backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Called once the map is ready. If GPS is off, the settings screen opens but setup continues
     * anyway.
     */
    @Override
    public void g(com.google.android.gms.maps.c_2 googleMap) {
        map = googleMap;
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
        // checkSelfPermission exists only from API 23 (M). Below that, permissions are granted at
        // install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asks only when neither fine nor coarse location is granted. Coarse alone is enough
            // to go on.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // 654 must match the case in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 654);
                return;
            }
        }
        buildApiClient();
        map.d(true);
        statusText.setText("Suivi du livreur...");
        subscribeLocation();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_demande_traking);
        mapFragment = (SupportMapFragment) o().d(R.id.map);
        mapFragment.q1(this);
        AppUtils.loadPersonnelFromPrefs(this);
        loadLivreurId();
        initViews();
        setupBackButton();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 654: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(MainCommandeTraking.this, "Problème de permission...", Toast.LENGTH_SHORT).show();
                }
                finish();
                return;
            }
        }
    }

    protected synchronized void buildApiClient() {
        f_2.a_2 builder = new f_2.a_2(this);
        builder.b(this);
        builder.c(this);
        builder.a(com.google.android.gms.location.d_2.c);
        apiClient = builder.d();
        apiClient.d();
    }

    /**
     * The permission check is repeated here because connection can complete independently of g().
     * Without either permission, no updates are requested.
     */
    @Override
    public void h(Bundle bundle) {
        locationRequest = new LocationRequest();
        locationRequest.h(5000);
        locationRequest.f(3000);
        locationRequest.i(LocationRequest.PRIORITY_HIGH_ACCURACY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        com.google.android.gms.location.d_2.d.a(apiClient, locationRequest, this);

    }

    @Override
    public void c(int i) {

    }

    @Override
    public void p(c.d.a.a.c.a_2 connectionResult) {
    }

    @Override
    public void r(Location location) {
        subscribeLocation();
    }
}
