/*
 * Robolectric tests of the cart screen and its checkout. Each test resets the store, starts a
 * local HTTP server that serves a product image and records push bodies, then fills
 * Session.paniers before starting the screen. The tests cover the rows, quantities, total, variant
 * picker, reused rows, the refusals in order, and the parent and child orders that checkout
 * writes. A customer is charged prix, a commercial prixCom. A successful checkout ends with an
 * empty cart and a finishing screen.
 */
package com.ixvodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.JsonParser;
import com.ixvodor.adapter.CartAdapter;
import com.ixvodor.model.MyLocalisation;
import com.ixvodor.model.Panier;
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

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import common.helpers.Helpers;

@RunWith(RobolectricTestRunner.class)
public class CartTest {

    /**
     * Every order, parent or child, lands in this one collection; a parent is the document with no
     * "parent" field.
     */
    private static final String ORDERS = "Togo/Commande/Collection";
    private HttpServer server;
    private String imageUrl;
    /**
     * Each request path the server saw, read by the image test to check the image came from the
     * product URL.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();
    /** The JSON body of each push the endpoint received. */
    private final List<String> pushes = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Serves the product image, and takes any push the order sends (none leaves this machine).
        byte[] png = TestSupport.png(4, 4);
        // Paths ending in fcm/send have their body recorded; .png paths get the 4x4 image and
        // every other path gets "{}".
        server = TestSupport.servePushes(exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            if (exchange.getRequestURI().getPath().endsWith("fcm/send")) {
                pushes.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            TestSupport.respond(exchange, exchange.getRequestURI().getPath().endsWith(".png") ? png : "{}".getBytes());
        });
        // Every product built by item points its image and thumb at this URL, so image loading
        // hits the local server.
        imageUrl = TestSupport.url(server) + "robe.png";
    }

    @After
    public void tearDown() {
        TestSupport.stopPushes(server);
    }

    /**
     * The varargs, when given, must hold exactly two colours then two sizes, e.g. "Rouge", "Bleu",
     * "M", "L"; any shorter non-empty array fails on the indexing. Commission is fixed at 500.
     */
    private Panier item(String nom, int prix, int prixCom, int quantite, String... variants) {
        Produit produit = new Produit();
        produit.setNom(nom);
        produit.setPrix(prix);
        produit.setPrixCom(prixCom);
        produit.setCommission(500);
        produit.setImage(imageUrl);
        produit.setThumb(imageUrl);
        if (variants.length > 0) {
            produit.setCouleur(new ArrayList<>(Arrays.asList(variants[0], variants[1])));
            produit.setTaille(new ArrayList<>(Arrays.asList(variants[2], variants[3])));
        }
        return new Panier(quantite, produit);
    }

    private MainPanier openCart(Panier... items) {
        // Copied into an ArrayList because checkout empties Session.paniers, which a fixed-size
        // Arrays.asList list would not allow.
        Session.paniers = new ArrayList<>(Arrays.asList(items));
        MainPanier panier = Robolectric.buildActivity(MainPanier.class).setup().visible().get();
        TestSupport.idle();
        return panier;
    }

    private CartAdapter.CartViewHolder row(MainPanier panier, int position) {
        RecyclerView recycler = panier.findViewById(R.id.recycler_detail);
        // Layout is forced before the lookup, because findViewHolderForAdapterPosition only finds
        // rows that have been laid out.
        TestSupport.layOut(recycler, 1080, 1920);
        return (CartAdapter.CartViewHolder) recycler.findViewHolderForAdapterPosition(position);
    }

    /** The option cards of one of the variant dialog's lists, laid out. */
    private RecyclerView options(Dialog dialog, int id) {
        RecyclerView recycler = dialog.findViewById(id);
        // The 300 px height is enough to lay out the two options of each list.
        TestSupport.layOut(recycler, 1080, 300);
        return recycler;
    }

    @Test
    public void cartShowsItemsChangesQuantitiesAndKeepsTheChosenVariant() throws Exception {
        TestSupport.session("Togo", "Ama", "Client");
        Panier robe = item("Robe", 2500, 2000, 2, "Rouge", "Bleu", "M", "L");
        MainPanier panier = openCart(robe, item("Sac", 1000, 800, 1));

        CartAdapter.CartViewHolder first = row(panier, 0);
        assertEquals(Helpers.tools.formatPrice(2500), first.priceText.getText().toString());
        assertEquals("2", first.quantityText.getText().toString());
        // Total for a customer: 2 × 2500 + 1 × 1000 = 6000; prixCom is not used.
        assertEquals(Helpers.tools.formatPrice(6000), TestSupport.text(panier, R.id.tv_total));
        // Image loading is asynchronous, so this polls up to 100 times, 50 ms apart (about five
        // seconds), for the bitmap to arrive.
        for (int i = 0; i < 100 && !(first.productImage.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(50);
            TestSupport.idle();
        }
        assertTrue("the product image is shown", first.productImage.getDrawable() instanceof BitmapDrawable);
        assertTrue("the image was fetched from the product's URL", requested.contains("/robe.png"));

        first.plusImage.performClick();
        TestSupport.idle();
        assertEquals("3", row(panier, 0).quantityText.getText().toString());
        // One more robe: 3 × 2500 + 1000 = 8500.
        assertEquals(Helpers.tools.formatPrice(8500), TestSupport.text(panier, R.id.tv_total));
        for (int i = 0; i < 3; i++) {
            row(panier, 0).minusImage.performClick();
            TestSupport.idle();
        }
        // Three minus clicks from 3 stop at 1, so quantity never falls below one; the total is
        // back to 2500 + 1000 = 3500.
        assertEquals("1", row(panier, 0).quantityText.getText().toString());
        assertEquals(Helpers.tools.formatPrice(3500), TestSupport.text(panier, R.id.tv_total));

        // Only the item with colours and sizes offers the variant button.
        assertEquals(View.GONE, row(panier, 1).detailImage.getVisibility());
        assertEquals(View.VISIBLE, row(panier, 0).detailImage.getVisibility());
        row(panier, 0).detailImage.performClick();
        TestSupport.idle();
        // The picker enforces its order: no colour is reported first, then no size, and the dialog
        // stays open until both are chosen.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        View ok = picker.findViewById(R.id.cv_ok);
        ok.performClick();
        assertEquals("Veuillez selectionner une couleur...", ShadowToast.getTextOfLatestToast());
        // Child 1 is the second option of each list, "Bleu" for colours and "L" for sizes.
        options(picker, R.id.recycler_couleur).getChildAt(1).performClick();
        ok.performClick();
        assertEquals("Veuillez selectionner une taille ou numéro...", ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isShowing());
        options(picker, R.id.recycler_taille).getChildAt(1).performClick();
        ok.performClick();
        TestSupport.idle();
        assertFalse(picker.isShowing());
        // The choice is written onto the Panier object itself, the same one held in
        // Session.paniers.
        assertEquals("Bleu", robe.getCouleurSelect());
        assertEquals("L", robe.getTailleSelect());

        // Opened again, the picker shows the kept colour.
        row(panier, 0).detailImage.performClick();
        TestSupport.idle();
        Dialog again = ShadowDialog.getLatestDialog();
        // Reads the label of the second colour card in the newly opened dialog.
        TextView blue = options(again, R.id.recycler_couleur).getChildAt(1).findViewById(R.id.tv_text);
        assertEquals("Bleu", blue.getText().toString());
    }

    /** Ten lines, 2,000 to 11,000 Fcfa: the total is the whole cart's, however few rows are drawn or redrawn. */
    @Test
    public void theTotalCountsEveryLineWhateverIsScrolled() {
        // Ten lines priced 2000, 3000 … 11000, each bought once: (2000 + 11000) × 10 / 2 = 65000.
        TestSupport.session("Togo", "Ama", "Client");
        List<Panier> items = new ArrayList<>();
        for (int prix = 2000; prix <= 11000; prix += 1000) {
            items.add(item("Article " + prix, prix, prix, 1));
        }
        MainPanier panier = openCart(items.toArray(new Panier[0]));
        RecyclerView recycler = panier.findViewById(R.id.recycler_detail);

        // A 300 px list draws only a few rows, and scrolling to 9, 0, 9, 0 makes rows rebind; the
        // total must not change with what is bound.
        for (int position : new int[]{9, 0, 9, 0}) {
            recycler.scrollToPosition(position);
            TestSupport.layOut(recycler, 1080, 300);
            assertEquals(Helpers.tools.formatPrice(65000), TestSupport.text(panier, R.id.tv_total));
        }
        ((CartAdapter.CartViewHolder) recycler.findViewHolderForAdapterPosition(0)).plusImage.performClick();
        TestSupport.layOut(recycler, 1080, 300);
        // One more of the first line, priced 2000, gives 65000 + 2000 = 67000.
        assertEquals(Helpers.tools.formatPrice(67000), TestSupport.text(panier, R.id.tv_total));
    }

    /** Scrolling down reuses the rows of the items with variants for items without: those rows offer no variant button. */
    @Test
    public void aReusedRowOffersVariantsOnlyForItsOwnItem() {
        TestSupport.session("Togo", "Ama", "Client");
        List<Panier> items = new ArrayList<>(Arrays.asList(item("Robe", 2500, 2000, 1, "Rouge", "Bleu", "M", "L"),
                item("Jupe", 2000, 1500, 1, "Rouge", "Bleu", "M", "L")));
        for (int i = 0; i < 8; i++) {
            items.add(item("Article " + i, 1000, 800, 1));
        }
        MainPanier panier = openCart(items.toArray(new Panier[0]));
        RecyclerView recycler = panier.findViewById(R.id.recycler_detail);

        TestSupport.layOut(recycler, 1080, 300);
        for (int step = 0; step < 5; step++) {
            for (int i = 0; i < recycler.getChildCount(); i++) {
                CartAdapter.CartViewHolder row = (CartAdapter.CartViewHolder) recycler.getChildViewHolder(recycler.getChildAt(i));
                // Each drawn row shows the variant button only when its own position is 0 or 1.
                assertEquals(row.getAdapterPosition() < 2 ? View.VISIBLE : View.GONE, row.detailImage.getVisibility());
            }
            // Five checks in all, each after a 250 px scroll and a fresh layout.
            recycler.scrollBy(0, 250);
            TestSupport.layOut(recycler, 1080, 300);
        }
    }

    /** A commercial's checkout pushes to the admin and the recruiter, each naming the stored parent order. */
    @Test
    public void checkoutPushesNameTheParentOrder() throws Exception {
        TestSupport.signIn("koffi@example.com");
        TestSupport.session("Togo", "Koffi", "Commercial", "uidRecruteur", "uid-rec");
        // Tokens are stored under an admin key and under the recruiter uid; the test expects
        // exactly one push to each.
        TestSupport.put("Togo/Token/Collection/admin@shop.example", "token", "admin-token");
        TestSupport.put("Togo/Token/Collection/uid-rec", "token", "recruiter-token");
        MainPanier panier = openCart(item("Sac", 1000, 800, 1));
        panier.findViewById(R.id.fab).performClick();
        TestSupport.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_client)).setText("Afi");
        ((EditText) dialog.findViewById(R.id.et_phone)).setText("92000000");
        // Month 0 is January here, as the next test's "2025-3-5" from month 2 shows.
        TestSupport.pickDateAndTime(dialog.findViewById(R.id.tv_dateLivraison), 2025, 0, 20, 14, 30);
        ((EditText) dialog.findViewById(R.id.et_lieuxLivraison)).setText("Kara");
        dialog.findViewById(R.id.cv_enregistrer).performClick();

        // Pushes are sent over HTTP off the main thread, so this polls up to 200 times, 20 ms
        // apart, until both have arrived.
        for (int i = 0; i < 200 && pushes.size() < 2; i++) {
            TestSupport.idle();
            Thread.sleep(20);
        }
        assertEquals(2, pushes.size());
        String parentId = null;
        // The parent is the order written without a "parent" field.
        for (DocumentSnapshot order : TestSupport.documents(ORDERS)) {
            if (order.get("parent") == null) {
                parentId = order.getString("id");
            }
        }
        for (String push : pushes) {
            // Each push body's data.target must equal the parent order's id.
            assertEquals(parentId, JsonParser.parseString(push).getAsJsonObject()
                    .getAsJsonObject("data").get("target").getAsString());
        }
    }

    @Test
    public void customerCheckoutWritesParentAndChildOrdersAndEmptiesTheCart() {
        String uid = TestSupport.signIn("ama@example.com");
        // The trailing pairs give the customer an affiliator, whose code and uid are expected on
        // every child order.
        TestSupport.session("Togo", "Ama", "Client",
                "affilieurCode", "AF12", "affilieurUid", "uid-kofi", "affilieur", "Kofi");
        Panier robe = item("Robe", 2500, 2000, 2, "Rouge", "Bleu", "M", "L");
        // Variants are preset on the robe, so checkout needs no picker.
        robe.setCouleurSelect("Rouge");
        robe.setTailleSelect("M");
        MainPanier panier = openCart(robe, item("Sac", 1000, 800, 1));

        panier.findViewById(R.id.fab).performClick();
        TestSupport.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The client field is prefilled with the session name.
        assertEquals("Ama", ((EditText) dialog.findViewById(R.id.et_client)).getText().toString());
        ((EditText) dialog.findViewById(R.id.et_phone)).setText("91234567");
        // Month index 2, day 5, 9:05 are expected to be stored as "2025-3-5" and "9h5min", with no
        // zero padding.
        TestSupport.pickDateAndTime(dialog.findViewById(R.id.tv_dateLivraison), 2025, 2, 5, 9, 5);
        ((EditText) dialog.findViewById(R.id.et_lieuxLivraison)).setText("Lomé, Bè");
        // The delivery point, as the map screen opened from the dialog hands it back.
        dialog.findViewById(R.id.cv_localisation).performClick();
        assertEquals(MainMapLocalisation.class.getName(),
                shadowOf(panier).getNextStartedActivity().getComponent().getClassName());
        // The map screen is only started, never run, so the test sets the position it would have
        // handed back directly.
        Session.localisation = new MyLocalisation(new LatLng(6.13, 1.22));
        dialog.findViewById(R.id.cv_enregistrer).performClick();
        TestSupport.idle();

        List<DocumentSnapshot> orders = TestSupport.documents(ORDERS);
        // One parent plus one child per cart line: 1 + 2 = 3.
        assertEquals(3, orders.size());
        DocumentSnapshot parent = null;
        for (DocumentSnapshot order : orders) {
            if (order.get("parent") == null) {
                parent = order;
            }
        }
        // The parent stores its own document id in its "id" field.
        assertEquals(parent.getId(), parent.getString("id"));
        assertEquals(uid, parent.getString("uid"));
        assertEquals("2025-3-5", parent.getString("date"));
        assertEquals("9h5min", parent.getString("heure"));
        assertEquals("Lomé, Bè", parent.getString("lieux"));
        for (DocumentSnapshot child : orders) {
            if (child == parent) {
                continue;
            }
            assertEquals(parent.getId(), child.getString("parent"));
            assertEquals("Ama", child.getString("client"));
            assertEquals("91234567", child.getString("client_number"));
            assertEquals("AF12", child.getString("affilieurCode"));
            assertEquals("uid-kofi", child.getString("affilieurUid"));
            assertEquals(true, child.getBoolean("affiliation"));
            assertEquals(6.13, child.getDouble("user_latitude"), 0);
            assertEquals(1.22, child.getDouble("user_longitude"), 0);
            // A customer's order carries no commercial id.
            assertNull(child.getString("commercial_id"));
            if (child.getString("nom").equals("Robe")) {
                // The customer price 2500, not prixCom 2000, with the quantity of 2 chosen
                // earlier.
                assertEquals(2500L, (long) child.getLong("prix"));
                assertEquals(2L, (long) child.getLong("quantite"));
                assertEquals("Rouge", child.getString("couleur"));
                assertEquals("M", child.getString("taille"));
            } else {
                assertEquals(1000L, (long) child.getLong("prix"));
                // A line without variants has no couleur key at all, rather than a null one.
                assertFalse(child.getData().containsKey("couleur"));
            }
        }
        // After a successful write, the cart is emptied and the screen closes.
        assertTrue(Session.paniers.isEmpty());
        assertTrue(panier.isFinishing());
    }

    @Test
    public void checkoutIsRefusedUntilTheCartAndTheDialogAreComplete() {
        // Commercial session with a recruiter uid and name; nomRecruteur is expected on the child
        // as identifiantName.
        TestSupport.session("Togo", "Koffi", "Commercial", "uidRecruteur", "uid-rec", "nomRecruteur", "Yao");
        MainPanier empty = openCart();
        empty.findViewById(R.id.fab).performClick();
        // No one is signed in yet, and the empty-cart message is the one shown, so emptiness is
        // checked before sign-in.
        assertEquals("Impossible d'envoyer un panier vide...", TestSupport.snackbarText(empty));

        MainPanier signedOut = openCart(item("Sac", 1000, 800, 1));
        signedOut.findViewById(R.id.fab).performClick();
        assertEquals("Veuillez retournez d'abord à  l'accueil pour vous connectez...", TestSupport.snackbarText(signedOut));

        // Sign-in happens only now, so the previous click is refused for being signed out.
        String uid = TestSupport.signIn("koffi@example.com");
        MainPanier panier = openCart(item("Sac", 1000, 800, 3));
        panier.findViewById(R.id.fab).performClick();
        TestSupport.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View save = dialog.findViewById(R.id.cv_enregistrer);
        save.performClick();
        // The dialog's fields are checked in order: client name, client number, date and time,
        // delivery place, each with its own toast.
        assertEquals("Veuillez renseigner le nom du client...", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.et_client)).setText("Afi");
        save.performClick();
        assertEquals("Veuillez renseigner le numéro du client...", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.et_phone)).setText("92000000");
        save.performClick();
        assertEquals("Veuillez selectionner la date et l'heure de livraison...", ShadowToast.getTextOfLatestToast());
        TestSupport.pickDateAndTime(dialog.findViewById(R.id.tv_dateLivraison), 2025, 0, 20, 14, 30);
        save.performClick();
        assertEquals("Veuillez renseigner le lieux de livraison", ShadowToast.getTextOfLatestToast());
        // Idles before checking, so any write a refused click might have queued would already show
        // up.
        TestSupport.idle();
        assertTrue(TestSupport.documents(ORDERS).isEmpty());

        // Complete, a commercial's order carries the commercial price and fields.
        ((EditText) dialog.findViewById(R.id.et_lieuxLivraison)).setText("Kara");
        save.performClick();
        TestSupport.idle();
        List<DocumentSnapshot> orders = TestSupport.documents(ORDERS);
        // One cart line gives one parent and one child.
        assertEquals(2, orders.size());
        // With exactly two orders, the child is whichever one has a "parent" field.
        DocumentSnapshot child = orders.get(0).get("parent") == null ? orders.get(1) : orders.get(0);
        // A commercial is charged prixCom, 800, not prix 1000.
        assertEquals(800L, (long) child.getLong("prix"));
        assertEquals("Afi", child.getString("client"));
        assertEquals("Koffi", child.getString("commercial"));
        assertEquals(uid, child.getString("commercial_id"));
        assertEquals("uid-rec", child.getString("recruteur_id"));
        assertEquals("Yao", child.getString("identifiantName"));
        // Hour 14 and minute 30 are stored as "14h30min".
        assertEquals("14h30min", child.getString("heure"));
        assertTrue(Session.paniers.isEmpty());
        assertTrue(panier.isFinishing());
    }
}
