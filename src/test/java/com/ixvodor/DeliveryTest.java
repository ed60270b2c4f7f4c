/*
 * Robolectric tests of the delivery-point picker (MainMapLocalisation) and of rider tracking
 * (MainCommandeTraking), driven through their map fragments and through location fixes fed to the
 * shadow LocationManager. Before each test, setUp clears the Realtime Database root, signs in a
 * client whose uid names the location path, and grants location permissions. Two tests deny those
 * permissions again so that the screens must raise the prompt, which grantAtThePrompt answers.
 * Points are written as GeoFire entries, and storedLocation reads them back as [lat, lng]. Later
 * fixes carry an elapsed realtime of 65 s, so that they count as a minute later, and the tests
 * check that after a tap or after the screen is closed they change nothing.
 */
package com.ixvodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.FirebaseDatabase;
import com.ixvodor.model.Produit;
import com.ixvodor.util.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {

    /**
     * The uid of the signed-in client; it names the stored location path and owns the seeded
     * orders.
     */
    private String uid;

    @Before
    public void setUp() {
        TestSupport.reset();
        // Clearing the whole database stops points and riders written by an earlier test from
        // showing up in the next one.
        FirebaseDatabase.getInstance().getReference().setValue(null);
        uid = TestSupport.signIn("client@example.com");
        TestSupport.session("Togo", "Ama", "Client");
        // Both location permissions are granted, so the screens can start location updates without
        // a prompt unless a test denies them again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static GoogleMap mapOf(FragmentActivity screen) {
        // A one-element array lets the lambda hand out the map, since it cannot assign a local
        // variable. The result is null if the callback has not run by the time the main looper has
        // idled.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        TestSupport.idle();
        return map[0];
    }

    /** The GeoFire location stored under {pays}/Users/{uid}/location, as [lat, lng]. */
    private List<?> storedLocation() {
        // GeoFire keeps the coordinates in the "l" child of the location node as a two-entry list.
        // getResult is read at once, so this relies on the test database finishing the read
        // immediately.
        Object value = FirebaseDatabase.getInstance().getReference("Togo/Users/" + uid + "/location/l").get().getResult().getValue();
        return (List<?>) value;
    }

    /**
     * A GPS fix stamped with the current wall time. Its elapsed realtime stays at the default
     * unless the caller sets it, which is how the tests mark a fix as later.
     */
    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * The order screen opens the picker, which places the point from a fix or a map tap, stores it
     * and hands it back through Session.localisation. The order screen then shows it as "lat :
     * lng".
     */
    @Test
    public void aFixOrATapPlacesTheDeliveryPointThatTheOrderScreenShows() {
        Produit produit = new Produit();
        produit.setNom("Sac");
        produit.setPrix(5000);
        // The product reaches the order screen as the "produit" extra.
        ActivityController<MainProduitCommandeClient> orderController = Robolectric.buildActivity(MainProduitCommandeClient.class,
                new Intent(RuntimeEnvironment.getApplication(), MainProduitCommandeClient.class).putExtra("produit", produit)).setup();
        MainProduitCommandeClient order = orderController.get();
        TextView location = order.findViewById(R.id.tv_localisation);
        // Before a point is chosen, the order screen shows its prompt text.
        assertEquals("Localiser votre lieux de livraison", location.getText().toString());

        order.findViewById(R.id.cv_localisation).performClick();
        // The picker is expected to be started by an intent from the order screen, and that same
        // intent is then used to build it.
        Intent pick = shadowOf(order).getNextStartedActivity();
        assertEquals(MainMapLocalisation.class.getName(), pick.getComponent().getClassName());

        // The order screen is paused and stopped as if the picker covered it, so that restart()
        // and resume() can later bring it back.
        orderController.pause().stop();
        MainMapLocalisation screen = Robolectric.buildActivity(MainMapLocalisation.class, pick).setup().get();
        TestSupport.idle();
        GoogleMap map = mapOf(screen);

        // The confirm buttons wait for a first point.
        assertEquals(View.GONE, screen.findViewById(R.id.bottom).getVisibility());

        // A location fix places the "Vous" marker and stores the point in the Realtime Database.
        LocationManager manager = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        // The first fix, at (6.13, 1.22), shows the bottom buttons, adds a single "Vous" marker
        // and stores the point.
        shadowOf(manager).simulateLocation(fix(6.13, 1.22));
        TestSupport.idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bottom).getVisibility());
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        assertEquals("Vous", marker.getTitle());
        assertEquals(new LatLng(6.13, 1.22), marker.getPosition());
        assertEquals(Arrays.asList(6.13, 1.22), storedLocation());

        // A tap on the map moves the marker and the stored point.
        map.performMapClick(new LatLng(6.17, 1.25));
        // The marker count stays at 1, so the tap moves the existing marker rather than adding
        // another.
        TestSupport.idle();
        assertEquals(1, map.getMarkers().size());
        assertEquals(new LatLng(6.17, 1.25), map.getMarkers().get(0).getPosition());
        assertEquals(Arrays.asList(6.17, 1.25), storedLocation());

        // The fix that comes a minute later leaves the tapped point as it is.
        Location next = fix(6.14, 1.23);
        // An elapsed realtime of 65 s makes this fix a minute newer than the first. The expected
        // point is still the tapped one, so a tap wins over later fixes.
        next.setElapsedRealtimeNanos(65_000_000_000L);
        shadowOf(manager).simulateLocation(next);
        TestSupport.idle();
        assertEquals(new LatLng(6.17, 1.25), map.getMarkers().get(0).getPosition());
        assertEquals(Arrays.asList(6.17, 1.25), storedLocation());

        // Confirming hands the point back and closes the picker.
        screen.findViewById(R.id.cv_commander).performClick();
        // Confirming finishes the picker and leaves the chosen point in Session.localisation.
        assertTrue(screen.isFinishing());
        assertNotNull(Session.localisation);
        assertEquals(6.17, Session.localisation.getLatitude(), 0);
        assertEquals(1.25, Session.localisation.getLongitude(), 0);

        // The order screen shows the point only once it comes back to the foreground.
        orderController.restart().resume();
        assertEquals("6.17 : 1.25", location.getText().toString());
    }

    /**
     * Only an order with a delivery in progress opens tracking. The tracking screen then shows the
     * rider's stored place and moves the marker on each fix of this device, and this stops once
     * the screen is destroyed.
     */
    @Test
    public void trackingShowsTheDeliveryPersonOnEachFix() {
        // The rider's place is written under Togo/Users/rider-1/location, where tracking reads it.
        new GeoFire(FirebaseDatabase.getInstance().getReference("Togo/Users/rider-1")).setLocation("location", new GeoLocation(6.20, 1.19));
        // a1 is in delivery ("Progress2") with rider-1. a2 has the same rider but no delivery
        // field, so it counts as not started.
        TestSupport.put("Togo/Commande/Collection/a1", "id", "a1", "uid", uid, "parent", null, "nom", "Sac", "prix", 1500,
                "quantite", 1, "date", "2024-5-12", "heure", "9H0", "delivery", "Progress2", "livreur_id", "rider-1");
        TestSupport.put("Togo/Commande/Collection/a2", "id", "a2", "uid", uid, "parent", null, "nom", "Montre", "prix", 900,
                "quantite", 1, "date", "2024-5-12", "heure", "9H0", "livreur_id", "rider-1");

        // From the orders tab: only an order under delivery can be followed.
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        // This opens the orders tab.
        menu.findViewById(R.id.menu_commande).performClick();
        TestSupport.idle();
        RecyclerView list = menu.findViewById(R.id.recyclerView);
        // The list is measured 1080 px wide and up to 5000 px high, so that both order rows are
        // laid out as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 5000);
        // The second row is a2; its follow button only shows a toast and starts no activity.
        list.getChildAt(1).findViewById(R.id.tv_suivre).performClick();
        assertEquals("Votre livraison n'a pas encore démarrée...", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(menu).getNextStartedActivity());
        // The first row is a1; following it starts tracking with the rider's id in the
        // "livreur_id" extra.
        list.getChildAt(0).findViewById(R.id.tv_suivre).performClick();
        Intent follow = shadowOf(menu).getNextStartedActivity();
        assertEquals(MainCommandeTraking.class.getName(), follow.getComponent().getClassName());
        assertEquals("rider-1", follow.getStringExtra("livreur_id"));

        ActivityController<MainCommandeTraking> screenController = Robolectric.buildActivity(MainCommandeTraking.class, follow).setup();
        MainCommandeTraking screen = screenController.get();
        TestSupport.idle();
        GoogleMap map = mapOf(screen);
        // A single "Livreur" marker appears at the rider's stored place.
        assertEquals(1, map.getMarkers().size());
        assertEquals("Livreur", map.getMarkers().get(0).getTitle());
        assertEquals(new LatLng(6.20, 1.19), map.getMarkers().get(0).getPosition());

        // The rider moves; the next fix of this device reads the new place.
        new GeoFire(FirebaseDatabase.getInstance().getReference("Togo/Users/rider-1")).setLocation("location", new GeoLocation(6.25, 1.21));
        LocationManager manager = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        // The rider's new place is picked up on the next fix of this device, so the marker moves
        // to (6.25, 1.21) without a second marker being added.
        shadowOf(manager).simulateLocation(fix(6.13, 1.22));
        TestSupport.idle();
        assertEquals(1, map.getMarkers().size());
        assertEquals("Livreur", map.getMarkers().get(0).getTitle());
        assertEquals(new LatLng(6.25, 1.21), map.getMarkers().get(0).getPosition());

        // Once the screen is closed, the device's fixes no longer read the rider's place.
        screenController.pause().stop().destroy();
        // The rider moves again after the screen is destroyed, and the device reports a later fix.
        new GeoFire(FirebaseDatabase.getInstance().getReference("Togo/Users/rider-1")).setLocation("location", new GeoLocation(6.30, 1.24));
        Location later = fix(6.14, 1.23);
        later.setElapsedRealtimeNanos(65_000_000_000L);
        shadowOf(manager).simulateLocation(later);
        TestSupport.idle();
        // The marker stays where it was, so location updates ended with the screen.
        assertEquals(new LatLng(6.25, 1.21), map.getMarkers().get(0).getPosition());
    }

    /**
     * With permissions denied at start, the picker raises a prompt with request code 653 and
     * begins following fixes once the prompt is granted.
     */
    @Test
    public void thePickerFollowsTheDeviceOnceLocationIsGrantedAtThePrompt() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainMapLocalisation> controller = Robolectric.buildActivity(MainMapLocalisation.class).setup();
        MainMapLocalisation screen = controller.get();
        TestSupport.idle();
        grantAtThePrompt(screen, 653);
        // Granting the prompt leaves the screen open.
        assertFalse(screen.isFinishing());

        LocationManager manager = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix(6.13, 1.22));
        TestSupport.idle();
        // The first fix after the grant shows the buttons and the marker at that fix.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bottom).getVisibility());
        assertEquals(new LatLng(6.13, 1.22), mapOf(screen).getMarkers().get(0).getPosition());

        // Once the picker is closed, a later fix no longer moves the stored point.
        controller.pause().stop().destroy();
        // A fix a minute later arrives after the picker is destroyed.
        Location later = fix(6.14, 1.23);
        later.setElapsedRealtimeNanos(65_000_000_000L);
        shadowOf(manager).simulateLocation(later);
        TestSupport.idle();
        // The stored point is still the first fix, so the picker stopped its updates when it was
        // destroyed.
        assertEquals(Arrays.asList(6.13, 1.22), storedLocation());
    }

    /**
     * With permissions denied, tracking raises a prompt with request code 654. After the grant it
     * shows its indication and no marker until the rider has a stored place.
     */
    @Test
    public void trackingStartsOnceLocationIsGrantedAndWaitsForTheDeliveryPersonsFirstPlace() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainCommandeTraking screen = Robolectric.buildActivity(MainCommandeTraking.class,
                new Intent(RuntimeEnvironment.getApplication(), MainCommandeTraking.class).putExtra("livreur_id", "rider-1")).setup().get();
        TestSupport.idle();
        grantAtThePrompt(screen, 654);
        assertFalse(screen.isFinishing());
        assertEquals("Suivi du livreur...", TestSupport.text(screen, R.id.tv_indication));
        GoogleMap map = mapOf(screen);
        // The rider has no stored place yet, so the map has no marker.
        assertEquals(0, map.getMarkers().size());

        // The rider's first place shows on the next fix of this device.
        new GeoFire(FirebaseDatabase.getInstance().getReference("Togo/Users/rider-1")).setLocation("location", new GeoLocation(6.20, 1.19));
        // Once the rider's place exists, the next device fix places the marker there.
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(6.13, 1.22));
        TestSupport.idle();
        assertEquals(new LatLng(6.20, 1.19), map.getMarkers().get(0).getPosition());
    }

    /** The user grants the location prompt that the screen raised with that request code. */
    private static void grantAtThePrompt(Activity screen, int requestCode) {
        // The last permission request the screen made; its code must match what the test expects
        // for that screen.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        // Granting the permissions in the shadow application makes later permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // The shadow only records the request, so the result is delivered here by hand. The two
        // GRANTED entries assume exactly two permissions were requested, fine and coarse.
        screen.onRequestPermissionsResult(requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        TestSupport.idle();
    }
}
