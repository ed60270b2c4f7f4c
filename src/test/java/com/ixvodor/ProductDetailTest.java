/*
 * Robolectric tests of the product detail screen, opened with a Produit passed as the "produit"
 * intent extra. setUp resets shared state, opens a Togo client session and starts a local HTTP
 * server with three PNGs of widths 10, 20 and 30. The image on screen can therefore be identified
 * by its bitmap width. The tests cover prices by role, the image arrows, the cart, the order
 * button, sharing and downloading. Image loads and downloads finish asynchronously, so shownWidth
 * and awaitToast poll with repeated idle and sleep instead of relying on one idle.
 */
package com.ixvodor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvodor.model.Produit;
import com.ixvodor.util.Session;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import common.helpers.Helpers;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailTest {

    /** The product images the local server serves, by path: widths 10, 20 and 30 tell them apart. */
    private final Map<String, byte[]> images = new HashMap<>();
    /**
     * Started in setUp and stopped in tearDown, so each test gets its own server and port.
     */
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        TestSupport.reset();
        TestSupport.session("Togo", "Ama", "Client");
        // Widths 10, 20 and 30 give the paths /10.png, /20.png and /30.png, each 15 pixels high.
        for (int width = 10; width <= 30; width += 10) {
            images.put("/" + width + ".png", TestSupport.png(width, 15));
        }
        // The handler looks up the request path in images. A path it does not hold, such as
        // /missing.png, gets null from the map, which the download test uses to supply an image
        // that cannot be fetched.
        server = TestSupport.serve(exchange -> TestSupport.respond(exchange, images.get(exchange.getRequestURI().getPath())));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return TestSupport.url(server) + name;
    }

    /** A product with three served images, a 25% promotion and a video link. */
    private Produit produit(String nom) {
        // The four image URLs are 10, 20, 30 and 10 again. Going by the assertions below, 15000 is
        // the client price and 20000 the struck-through price. 14000 is the commercial price, 2000
        // the commercial commission and 1000 the affiliation commission.
        return new Produit("p1", nom, url("10.png"), url("20.png"), url("30.png"), url("10.png"), "Un mixeur",
                "https://youtu.be/mixeur", 15000, 25, 20000, 2000, 1000, 14000,
                new ArrayList<>(Arrays.asList("Cuisine")), null, null);
    }

    /** Opens the detail screen as the app's product rows do. */
    private static MainProduitDetail open(Produit produit) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainProduitDetail.class);
        intent.putExtra("produit", produit);
        // setup() runs the activity through create, start and resume, so its views are filled
        // before the test reads them.
        return Robolectric.buildActivity(MainProduitDetail.class, intent).setup().get();
    }

    private static int visibility(MainProduitDetail activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** The width of the image the screen shows once a load brings the expected one (10, 20 or 30). */
    private static int shownWidth(MainProduitDetail activity, int expected) throws InterruptedException {
        int width = -1;
        for (int i = 0; i < 250 && width != expected; i++) {
            TestSupport.idle();
            Drawable drawable = ((ImageView) activity.findViewById(R.id.iv_image)).getDrawable();
            width = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
            Thread.sleep(20);
        }
        return width;
    }

    /**
     * Same polling as shownWidth: returns the latest toast text once there is one, or null after
     * about five seconds.
     */
    private static String awaitToast() throws InterruptedException {
        for (int i = 0; i < 250 && ShadowToast.getTextOfLatestToast() == null; i++) {
            TestSupport.idle();
            Thread.sleep(20);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void showsNameAndPricesByRoleAndOpensTheVideo() {
        MainProduitDetail client = open(produit("Mixeur"));
        // The name is shown upper-cased: "Mixeur" becomes "MIXEUR".
        assertEquals("MIXEUR", TestSupport.text(client, R.id.tv_nom));
        assertEquals(Helpers.tools.formatPrice(15000), TestSupport.text(client, R.id.tv_prix));
        assertEquals(Helpers.tools.formatPrice(20000), TestSupport.text(client, R.id.tv_prix_promo));
        assertEquals(View.VISIBLE, visibility(client, R.id.tv_prix_promo));
        // For a client, the higher 20000 price appears beside the 15000 price with the
        // strike-through paint flag, as the old price.
        assertTrue((((TextView) client.findViewById(R.id.tv_prix_promo)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(View.GONE, visibility(client, R.id.llay_commission));
        assertEquals("Un mixeur", TestSupport.text(client, R.id.tv_description));

        assertEquals(View.VISIBLE, visibility(client, R.id.llay_lien));
        // Tapping the link text opens the product's video URL with a plain ACTION_VIEW intent.
        client.findViewById(R.id.tv_lien).performClick();
        Intent video = shadowOf(client).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(Uri.parse("https://youtu.be/mixeur"), video.getData());

        // The session is replaced before a second activity is opened, because the screen reads the
        // role when it is created.
        TestSupport.session("Togo", "Ama", "Commercial");
        MainProduitDetail commercial = open(produit("Mixeur"));
        // A commercial sees 14000 instead of 15000, plus the 2000 commission, and the
        // struck-through price is hidden.
        assertEquals(Helpers.tools.formatPrice(14000), TestSupport.text(commercial, R.id.tv_prix));
        assertEquals(Helpers.tools.formatPrice(2000), TestSupport.text(commercial, R.id.tv_commission));
        assertEquals(View.VISIBLE, visibility(commercial, R.id.llay_commission));
        assertEquals(View.GONE, visibility(commercial, R.id.tv_prix_promo));

        // The extra affiliationCode pair makes the client an affiliate. The price stays the
        // client's 15000, but the commission row shows the 1000 affiliation amount with its label.
        TestSupport.session("Togo", "Ama", "Client", "affiliationCode", "AF12");
        MainProduitDetail affiliate = open(produit("Mixeur"));
        assertEquals(Helpers.tools.formatPrice(15000), TestSupport.text(affiliate, R.id.tv_prix));
        assertEquals("Commission affiliation: " + Helpers.tools.formatPrice(1000), TestSupport.text(affiliate, R.id.tv_commission));
        assertEquals(View.VISIBLE, visibility(affiliate, R.id.llay_commission));
        assertEquals(View.GONE, visibility(affiliate, R.id.tv_prix_promo));
    }

    @Test
    public void imageArrowsStepThroughTheImages() throws Exception {
        // A client starts on the first image and steps straight to the third and back.
        MainProduitDetail client = open(produit("Mixeur"));
        assertEquals(10, shownWidth(client, 10));
        assertEquals(View.GONE, visibility(client, R.id.iv_prev));
        client.findViewById(R.id.iv_suiv).performClick();
        // One tap from the 10-wide image lands on the 30-wide one, so for a client the 20-wide
        // second image is never shown.
        assertEquals(30, shownWidth(client, 30));
        // The next arrow disappears on the last image and the previous arrow on the first, as the
        // later checks show.
        assertEquals(View.GONE, visibility(client, R.id.iv_suiv));
        client.findViewById(R.id.iv_prev).performClick();
        assertEquals(10, shownWidth(client, 10));
        assertEquals(View.VISIBLE, visibility(client, R.id.iv_suiv));

        // A commercial starts on the second image and steps through all three.
        TestSupport.session("Togo", "Ama", "Commercial");
        MainProduitDetail commercial = open(produit("Mixeur"));
        // Unlike the client, a commercial opens on the 20-wide image and passes through it in both
        // directions.
        assertEquals(20, shownWidth(commercial, 20));
        commercial.findViewById(R.id.iv_suiv).performClick();
        assertEquals(30, shownWidth(commercial, 30));
        assertEquals(View.GONE, visibility(commercial, R.id.iv_suiv));
        commercial.findViewById(R.id.iv_prev).performClick();
        assertEquals(20, shownWidth(commercial, 20));
        commercial.findViewById(R.id.iv_prev).performClick();
        assertEquals(10, shownWidth(commercial, 10));
        assertEquals(View.GONE, visibility(commercial, R.id.iv_prev));
        commercial.findViewById(R.id.iv_suiv).performClick();
        assertEquals(20, shownWidth(commercial, 20));
    }

    @Test
    public void addsToTheCartOnceAndOpensTheCart() {
        MainProduitDetail activity = open(produit("Mixeur"));
        // The cart badge row stays hidden while the cart is empty.
        assertEquals(View.GONE, visibility(activity, R.id.llay_panier));

        activity.findViewById(R.id.iv_panier).performClick();
        TestSupport.idle();
        // The cart is the static Session.paniers list, so the added entry is visible here without
        // going through the activity.
        assertEquals(1, Session.paniers.size());
        assertEquals("Mixeur", Session.paniers.get(0).getProduit().getNom());
        assertEquals(View.VISIBLE, visibility(activity, R.id.llay_panier));
        assertEquals("1", TestSupport.text(activity, R.id.tv_panier_count));
        Dialog confirmation = ShadowDialog.getLatestDialog();
        assertEquals("Mixeur ajouté au panier avec succès",
                ((TextView) confirmation.findViewById(R.id.tv_text1)).getText().toString());
        // The dialog's second text acts as a button: it closes the confirmation and opens the cart
        // screen.
        confirmation.findViewById(R.id.tv_text2).performClick();
        assertFalse(confirmation.isShowing());
        assertEquals(MainPanier.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A second add of the same product is refused with a snackbar, and both the list size and
        // the badge stay at 1.
        activity.findViewById(R.id.iv_panier).performClick();
        assertEquals("Ce produit est déja dans le panier", TestSupport.snackbarText(activity));
        assertEquals(1, Session.paniers.size());
        assertEquals("1", TestSupport.text(activity, R.id.tv_panier_count));
    }

    @Test
    public void commanderOpensTheOrderScreenOfTheRoleOrAsksToSignIn() {
        MainProduitDetail activity = open(produit("Mixeur"));
        activity.findViewById(R.id.tv_commander).performClick();
        // With no signed-in user, the order button only shows a snackbar and starts nothing.
        assertEquals("Veuillez retournez d'abord à  l'accueil pour vous connectez", TestSupport.snackbarText(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // After signIn, the same activity instance is reused, so the check is made when the button
        // is tapped, not when the screen opens.
        TestSupport.signIn("ama@example.com");
        activity.findViewById(R.id.tv_commander).performClick();
        Intent order = shadowOf(activity).getNextStartedActivity();
        // The order screen depends on the role: a client gets MainProduitCommandeClient and a
        // commercial gets MainProduitCommande. Both receive the product as the "produit" extra.
        assertEquals(MainProduitCommandeClient.class.getName(), order.getComponent().getClassName());
        assertEquals("Mixeur", ((Produit) order.getSerializableExtra("produit")).getNom());

        TestSupport.session("Togo", "Ama", "Commercial");
        activity = open(produit("Mixeur"));
        activity.findViewById(R.id.tv_commander).performClick();
        order = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainProduitCommande.class.getName(), order.getComponent().getClassName());
        assertEquals("Mixeur", ((Produit) order.getSerializableExtra("produit")).getNom());
    }

    @Test
    public void shareSavesTheShownImageToTheGalleryAndOpensTheChooser() throws Exception {
        MainProduitDetail activity = open(produit("Mixeur"));
        assertEquals(10, shownWidth(activity, 10));

        // Without the storage permission the tap only asks for it.
        activity.findViewById(R.id.iv_share).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Robolectric records the permission request as a started activity with
        // ACTION_REQUEST_PERMISSIONS. The null check that follows shows the tap started nothing
        // else, such as a chooser.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The gallery is Robolectric's media store: the shared image becomes its first row, and the
        // bytes written to that row are caught here (the store's own file needs a JVM option to close).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Id 1 is the row the media store gives to its first insert, which is the shared image.
        Uri row = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(row, gallery);

        activity.findViewById(R.id.iv_share).performClick();
        try (Cursor saved = activity.getContentResolver().query(row, new String[]{MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(saved.moveToFirst());
            // The gallery entry is named after the product with a .jpg suffix and placed in the
            // Pictures folder.
            assertEquals("Mixeur.jpg", saved.getString(0));
            assertEquals(Environment.DIRECTORY_PICTURES, saved.getString(1));
        }
        byte[] jpeg = gallery.toByteArray();
        // The written bytes decode to a 10-wide bitmap, which shows the saved image is the one on
        // screen.
        assertEquals(10, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is built from the name, the formatted client price and the description,
        // followed by a fixed order line.
        assertEquals("Mixeur\nPrix: " + Helpers.tools.formatPrice(15000) + "\nDescription: Un mixeur"
                + "\n\nPasser votre commande au: https://wa.me/90000000", share.getStringExtra(Intent.EXTRA_TEXT));
        // The stream attached to the share is the new gallery row, not a file path.
        assertEquals(row, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void downloadSavesTheImageAndOpensTheViewerOrShowsTheError() throws Exception {
        MainProduitDetail activity = open(produit("Mixeur"));
        // The download also keeps a copy in the app's own external Pictures folder, named after
        // the product.
        File saved = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Mixeur.jpg");

        // Without the storage permission the tap only asks for it.
        activity.findViewById(R.id.iv_download).performClick();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        // No dialog appears until the permission is granted.
        assertNull(ShadowDialog.getLatestDialog());

        // The image also goes into the gallery (Robolectric's media store), and the viewer opens that copy.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri row = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(row, gallery);
        activity.findViewById(R.id.iv_download).performClick();
        // The download finishes asynchronously, so the test waits for the chooser instead of
        // reading it right after the tap.
        Intent chooser = TestSupport.awaitNextActivity(activity);
        assertEquals("Enrégistrée dans la galerie avec succès", ShadowToast.getTextOfLatestToast());
        // The app's own copy holds the served PNG bytes as they are. The gallery copy is checked
        // only by decoding it to width 10.
        assertArrayEquals(images.get("/10.png"), Files.readAllBytes(saved.toPath()));
        byte[] jpeg = gallery.toByteArray();
        assertEquals(10, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(row, view.getData());
        // The viewer intent grants read access to the gallery row and asks for any image type.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("image/*", view.getType());
        // The dialog shown during the download is dismissed once it succeeds.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // An image the store does not hold: the error is shown and nothing is saved or opened.
        ShadowToast.reset();
        Produit missing = produit("Ballon");
        // Replacing the first image with a path the server does not hold makes the download fail.
        missing.setImage(url("missing.png"));
        activity = open(missing);
        activity.findViewById(R.id.iv_download).performClick();
        // The error toast is the word "Erreur" followed by the failure's message.
        assertEquals("Erreur: Object does not exist at location.", awaitToast());
        // On failure no file named after the new product is written, no viewer opens and the
        // dialog is still dismissed.
        assertFalse(new File(saved.getParentFile(), "Ballon.jpg").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
