/*
 * Robolectric tests of placing an order. A Produit is passed to MainProduitDetail, and tapping
 * tv_commander starts the order screen for the session role. Tapping cv_enregistrer then either
 * answers with a validation message or writes one document to "Togo/Commande/Collection" and
 * finishes both screens. A "Commercial" session gets MainProduitCommande, which orders for a named
 * client; a "Client" session gets MainProduitCommandeClient, which adds the map point, the payment
 * mode and instalments. orderScreen sets the shared detail field, so a test can check afterwards
 * that the product screen finished too.
 */
package com.ixvodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.firestore.DocumentSnapshot;
import com.ixvodor.model.MyLocalisation;
import com.ixvodor.model.Produit;
import com.ixvodor.util.Session;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    private static final String ORDERS = "Togo/Commande/Collection";
    /**
     * Local HTTP server started in setUp and stopped in tearDown; it replies "{}" to every request
     * it gets.
     */
    private HttpServer pushServer;
    /**
     * Product screen opened by the latest orderScreen call; tests check that it finishes once an
     * order is saved.
     */
    private MainProduitDetail detail;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Any push the order sends goes to this machine.
        pushServer = TestSupport.servePushes(exchange -> TestSupport.respond(exchange, "{}".getBytes()));
    }

    @After
    public void tearDown() {
        // Stopped after each test so no push server outlives the test that started it.
        TestSupport.stopPushes(pushServer);
    }

    /**
     * Product with a public price of 5000 and a commercial price of 4000, and two commissions: 300
     * plain and 200 for an affiliate; tests read these values back from saved orders.
     */
    private Produit robe(boolean withVariants) {
        Produit produit = new Produit();
        produit.setNom("Robe");
        produit.setThumb("http://127.0.0.1:1/robe.png");
        produit.setImage("http://127.0.0.1:1/robe.png");
        produit.setPrix(5000);
        produit.setPrixCom(4000);
        produit.setCommission(300);
        produit.setCommissionAffilier(200);
        produit.setCategorie(new ArrayList<>(Arrays.asList("Mode")));
        // With variants, colours are Rouge and Bleu and sizes are M and L, at positions 0 and 1 in
        // the lists that choose taps.
        if (withVariants) {
            produit.setCouleur(new ArrayList<>(Arrays.asList("Rouge", "Bleu")));
            produit.setTaille(new ArrayList<>(Arrays.asList("M", "L")));
        }
        return produit;
    }

    /** Opens the product screen and taps "Commander": the order screen that the user's role gets. */
    private <T extends Activity> T orderScreen(Class<T> screen, Produit produit) {
        detail = Robolectric.buildActivity(MainProduitDetail.class,
                new Intent().putExtra("produit", produit)).setup().get();
        detail.findViewById(R.id.tv_commander).performClick();
        // Robolectric only records the started intent, so the order screen is built from it; that
        // way the extras the detail screen put in reach the new activity.
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // visible() attaches the activity's window, so clicks and snackbars behave as on a shown
        // screen.
        T activity = Robolectric.buildActivity(screen, next).setup().visible().get();
        TestSupport.idle();
        return activity;
    }

    /** Taps the option card at that position in the colour or size list. */
    private void choose(Activity activity, int recyclerId, int position) {
        RecyclerView recycler = activity.findViewById(recyclerId);
        // The recycler is laid out at 1080 by 300 first; without a layout,
        // findViewHolderForAdapterPosition returns null and the click would throw.
        TestSupport.layOut(recycler, 1080, 300);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Taps "Enregistrer" and returns the message that answers: the newest snackbar or toast. */
    private String submit(Activity activity) {
        // Toasts are reset first, so a null from getTextOfLatestToast means this tap raised none,
        // not that an older toast was missed.
        ShadowToast.reset();
        activity.findViewById(R.id.cv_enregistrer).performClick();
        TestSupport.idle();
        if (ShadowToast.getTextOfLatestToast() != null) {
            return ShadowToast.getTextOfLatestToast();
        }
        // With no toast, the snackbar text is returned; tests expect null when the tap raised
        // neither, which marks a successful save.
        return TestSupport.snackbarText(activity);
    }

    private void choosePaymentMode(Activity activity, int modeCardId) {
        activity.findViewById(R.id.cv_mode).performClick();
        TestSupport.idle();
        // The mode cards sit in the dialog that cv_mode opens, so that dialog is fetched as the
        // latest one after idling.
        ShadowDialog.getLatestDialog().findViewById(modeCardId).performClick();
        TestSupport.idle();
    }

    @Test
    public void commercialOrdersOneProductForAClient() {
        String uid = TestSupport.signIn("koffi@example.com");
        // Commercial session with a recruiter's uid, name and identifier and a payment number;
        // each of these is expected back on the saved order.
        TestSupport.session("Togo", "Koffi", "Commercial", "uidRecruteur", "uid-rec",
                "nomRecruteur", "Yao", "identifiantRecruteur", "YA01", "payement_number", "93000000");
        // The client's place, as stored on this device.
        TestSupport.prefs().edit().putString("geo", "9.55, 1.19").putString("geoNom", "Kara").commit();
        MainProduitCommande screen = orderScreen(MainProduitCommande.class, robe(true));
        // The location shown comes from the "geo" preference written above.
        assertEquals("9.55, 1.19", TestSupport.text(screen, R.id.tv_localisation));

        // Two plus taps from the default of 1 give a quantity of 3.
        screen.findViewById(R.id.iv_plus).performClick();
        screen.findViewById(R.id.iv_plus).performClick();
        assertEquals("3", TestSupport.text(screen, R.id.tv_quantite));
        // The month is passed zero-based, so 5 is saved as 6 in "2025-6-12", and 16:45 becomes
        // "16H45".
        TestSupport.pickDateAndTime(screen.findViewById(R.id.tv_dateLivraison), 2025, 5, 12, 16, 45);
        TestSupport.type(screen, R.id.et_client, "Afi");
        TestSupport.type(screen, R.id.et_phone, "92000000");
        TestSupport.type(screen, R.id.et_lieuxLivraison, "Kara");
        // Colour position 1 is Bleu and size position 0 is M.
        choose(screen, R.id.recycler_couleur, 1);
        choose(screen, R.id.recycler_taille, 0);
        assertNull(submit(screen));

        List<DocumentSnapshot> orders = TestSupport.documents(ORDERS);
        assertEquals(1, orders.size());
        DocumentSnapshot order = orders.get(0);
        // The document's own id is also stored in its id field.
        assertEquals(order.getId(), order.getString("id"));
        // A commercial order stores prixCom, 4000, not the public price of 5000.
        assertEquals(4000L, (long) order.getLong("prix"));
        assertEquals(3L, (long) order.getLong("quantite"));
        assertEquals("Afi", order.getString("client"));
        assertEquals("92000000", order.getString("client_number"));
        assertEquals("2025-6-12", order.getString("date"));
        assertEquals("16H45", order.getString("heure"));
        assertEquals("Kara", order.getString("lieux"));
        assertEquals("9.55, 1.19", order.getString("localisation"));
        assertEquals("Bleu", order.getString("couleur"));
        assertEquals("M", order.getString("taille"));
        assertEquals(uid, order.getString("commercial_id"));
        assertEquals("Koffi", order.getString("commercial"));
        assertEquals("uid-rec", order.getString("recruteur_id"));
        assertEquals("YA01", order.getString("identifiant"));
        assertEquals("Yao", order.getString("identifiantName"));
        assertEquals("93000000", order.getString("payement_number"));
        // parent is present but null, as on the top-level orders the orders list shows.
        assertTrue(order.getData().containsKey("parent"));
        assertNull(order.get("parent"));
        // Saving finishes the order screen and the product screen behind it.
        assertTrue(screen.isFinishing());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void commercialOrderChecksEachFieldInTurn() {
        TestSupport.signIn("koffi@example.com");
        TestSupport.session("Togo", "Koffi", "Commercial", "uidRecruteur", "uid-rec");
        MainProduitCommande screen = orderScreen(MainProduitCommande.class, robe(true));

        // Minus at the default quantity of 1 leaves it at 1; it does not go below one.
        screen.findViewById(R.id.iv_mois).performClick();
        assertEquals("1", TestSupport.text(screen, R.id.tv_quantite));
        // Fields are checked in a fixed order (date, client name, phone, place, colour, size), and
        // each submit reports only the first one still missing.
        assertEquals("Veuillez selectionner la date de livraison...", submit(screen));
        TestSupport.pickDateAndTime(screen.findViewById(R.id.tv_dateLivraison), 2025, 5, 12, 16, 45);
        assertEquals("Veuillez taper le nom du client", submit(screen));
        TestSupport.type(screen, R.id.et_client, "Afi");
        assertEquals("Veuillez taper votre numéro du client...", submit(screen));
        TestSupport.type(screen, R.id.et_phone, "92000000");
        assertEquals("Veuillez taper le lieux de livraison", submit(screen));
        TestSupport.type(screen, R.id.et_lieuxLivraison, "Kara");
        // The variant section is shown for this product, which has colours and sizes.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llay_detail).getVisibility());
        assertEquals("Veuillez selectionner une couleur...", submit(screen));
        choose(screen, R.id.recycler_couleur, 0);
        assertEquals("Veuillez selectionner une taille ou numéro...", submit(screen));
        // With the size still missing, nothing has been written and the screen stays open.
        assertTrue(TestSupport.documents(ORDERS).isEmpty());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void customerPaysInInstalmentsToTheChosenPlace() {
        String uid = TestSupport.signIn("ama@example.com");
        // Client session carrying an affiliate code, uid and name, which the saved order is
        // expected to copy.
        TestSupport.session("Togo", "Ama", "Client",
                "affilieurCode", "AF12", "affilieurUid", "uid-kofi", "affilieur", "Kofi");
        TestSupport.prefs().edit().putString("geo", "6.13, 1.22").putString("geoNom", "Bè").commit();
        MainProduitCommandeClient screen = orderScreen(MainProduitCommandeClient.class, robe(true));

        screen.findViewById(R.id.iv_plus).performClick();
        // Zero-based month 2 gives "2025-3-5", and 9:05 is stored as "9H5" without padding.
        TestSupport.pickDateAndTime(screen.findViewById(R.id.tv_dateLivraison), 2025, 2, 5, 9, 5);
        TestSupport.type(screen, R.id.et_phone, "91234567");
        TestSupport.type(screen, R.id.et_lieuxLivraison, "Lomé, Bè");
        choose(screen, R.id.recycler_couleur, 0);
        choose(screen, R.id.recycler_taille, 1);
        // The delivery point, as the map screen opened here hands it back.
        screen.findViewById(R.id.cv_localisation).performClick();
        // Only the launch of MainMapLocalisation is checked; the test then sets
        // Session.localisation itself as the map's result.
        assertEquals(MainMapLocalisation.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        Session.localisation = new MyLocalisation(new LatLng(6.13, 1.22));
        choosePaymentMode(screen, R.id.cv_mode2);
        // Mode card 2 selects payment by instalments and shows the three instalment fields.
        assertEquals("Paiement par tranche", TestSupport.text(screen, R.id.tv_mode));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llay_tranche).getVisibility());
        // 4000 + 3000 + 3000 = 10000, which is the price of 5000 times a quantity of 2, so the sum
        // check passes.
        TestSupport.type(screen, R.id.et_tranche1, "4000");
        TestSupport.type(screen, R.id.et_tranche2, "3000");
        TestSupport.type(screen, R.id.et_tranche3, "3000");
        assertNull(submit(screen));

        DocumentSnapshot order = TestSupport.documents(ORDERS).get(0);
        assertEquals(uid, order.getString("uid"));
        assertEquals("Ama", order.getString("client"));
        assertEquals("91234567", order.getString("client_number"));
        // A client order stores the public price of 5000, not prixCom.
        assertEquals(5000L, (long) order.getLong("prix"));
        assertEquals(2L, (long) order.getLong("quantite"));
        assertEquals("2025-3-5", order.getString("date"));
        assertEquals("9H5", order.getString("heure"));
        assertEquals("Rouge", order.getString("couleur"));
        assertEquals("L", order.getString("taille"));
        assertEquals(4000L, (long) order.getLong("tranche1"));
        assertEquals(3000L, (long) order.getLong("tranche2"));
        assertEquals(3000L, (long) order.getLong("tranche3"));
        // An affiliated customer's order carries the affiliate and the affiliate commission.
        assertEquals(true, order.getBoolean("affiliation"));
        assertEquals("AF12", order.getString("affilieurCode"));
        assertEquals("uid-kofi", order.getString("affilieurUid"));
        assertEquals("Kofi", order.getString("affilieur"));
        // 200 is the product's commissionAffilier, where an unaffiliated order takes the plain
        // 300.
        assertEquals(200L, (long) order.getLong("commission"));
        // The coordinates match the point set in Session.localisation, stored both as separate
        // numbers and as "6.13, 1.22" text.
        assertEquals(6.13, order.getDouble("user_latitude"), 0);
        assertEquals(1.22, order.getDouble("user_longitude"), 0);
        assertEquals("6.13, 1.22", order.getString("localisation"));
        // No commercial is attached to a customer's own order.
        assertNull(order.get("commercial_id"));
        // The saved point is cleared from Session, so a later order starts without it.
        assertNull(Session.localisation);
        assertTrue(screen.isFinishing());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void customerOrderChecksEachFieldAndTheInstalmentSum() {
        TestSupport.signIn("ama@example.com");
        TestSupport.session("Togo", "Ama", "Client");
        MainProduitCommandeClient screen = orderScreen(MainProduitCommandeClient.class, robe(true));

        // Unlike the commercial screen, no client name is asked for, since the customer's own name
        // is used; a payment-mode check follows the size.
        assertEquals("Veuillez selectionner la date de livraison...", submit(screen));
        TestSupport.pickDateAndTime(screen.findViewById(R.id.tv_dateLivraison), 2025, 2, 5, 9, 5);
        assertEquals("Veuillez taper votre numéro du client...", submit(screen));
        TestSupport.type(screen, R.id.et_phone, "91234567");
        assertEquals("Veuillez taper le lieux de livraison", submit(screen));
        TestSupport.type(screen, R.id.et_lieuxLivraison, "Lomé");
        assertEquals("Veuillez selectionner une couleur...", submit(screen));
        choose(screen, R.id.recycler_couleur, 0);
        assertEquals("Veuillez selectionner une taille ou numéro...", submit(screen));
        choose(screen, R.id.recycler_taille, 0);
        assertEquals("Selectionner le mode de paiement...", submit(screen));

        // Instalments must add up to price x quantity (5000 here).
        choosePaymentMode(screen, R.id.cv_mode2);
        TestSupport.type(screen, R.id.et_tranche1, "2000");
        TestSupport.type(screen, R.id.et_tranche2, "2000");
        // An amount too large for a whole number is refused with a message.
        TestSupport.type(screen, R.id.et_tranche3, "10000000000");
        assertEquals("Veuillez renseigner des montants de tranche valides...", submit(screen));
        // 2000 + 2000 + 2000 = 6000, not 5000, so the save is refused with an "Erreur" dialog
        // rather than a snackbar or toast.
        TestSupport.type(screen, R.id.et_tranche3, "2000");
        submit(screen);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals("Erreur", ((TextView) error.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(TestSupport.documents(ORDERS).isEmpty());
        assertFalse(screen.isFinishing());

        // Paid on delivery, an unaffiliated customer's order takes the plain commission and no instalments.
        error.dismiss();
        // Switching to mode 1 hides the instalment fields, and the instalments typed earlier are
        // not saved.
        choosePaymentMode(screen, R.id.cv_mode1);
        assertEquals(View.GONE, screen.findViewById(R.id.llay_tranche).getVisibility());
        submit(screen);
        DocumentSnapshot order = TestSupport.documents(ORDERS).get(0);
        assertEquals(300L, (long) order.getLong("commission"));
        // Without affiliate fields in the session, affiliation is left out of the document
        // entirely rather than stored as false.
        assertFalse(order.getData().containsKey("affiliation"));
        assertFalse(order.getData().containsKey("tranche1"));
        assertTrue(screen.isFinishing());
    }
}
