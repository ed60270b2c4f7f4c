/*
 * Robolectric tests of the home menu (MainMenu): slider images per role, the recent and promo
 * lists with the price and commission of the user's role, the role shortcuts, and the account,
 * country, contact and affiliate buttons. Each test starts from a reset, sets a session through
 * TestSupport and starts MainMenu. Several tests change the session and start the menu again to
 * compare roles in one run. The slider test serves a PNG from a local HttpServer and records the
 * paths asked for.
 */
package com.ixvodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import common.helpers.Helpers;

@RunWith(RobolectricTestRunner.class)
public class MainHomeTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /** A product of Togo/Produit/Collection, added at the given time. */
    private static void product(String id, String nom, long time, boolean promo) {
        // All products share these numbers: prix 1000, prixCom 800, commission 150,
        // commissionAffilier 90, promoCount 20 and oldPrix 1250. The time sets timestamp and
        // promoTime, and only products with promo set to true are expected in the promo list.
        TestSupport.put("Togo/Produit/Collection/" + id, "nom", nom, "prix", 1000, "prixCom", 800,
                "commission", 150, "commissionAffilier", 90, "promoCount", 20, "oldPrix", 1250,
                "promo", promo, "promoTime", new Date(time), "timestamp", new Date(time),
                "nom_search", Collections.singletonList(nom.toLowerCase()));
    }

    /** Waits until the list holds that many rows, lays it out and returns the first row's view. */
    private static View firstRow(RecyclerView list, int count) throws InterruptedException {
        // The list must first hold that many rows and then be laid out; otherwise the holder at
        // position 0 would be null.
        TestSupport.awaitItemCount(list, count);
        TestSupport.layOut(list, 480, 800);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    private static String message(Dialog dialog) {
        // The message view of an AlertDialog, where the coming-soon text appears.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void theSliderShowsTheSlidesOfTheUsersLinkDocument() throws Exception {
        // Paths are added on the server's handler thread while the test thread reads them, so the
        // list is synchronized.
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        // A 1x1 PNG gives the slider a real image to decode.
        byte[] png = TestSupport.png(1, 1);
        HttpServer server = TestSupport.serve(exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            TestSupport.respond(exchange, png);
        });
        try {
            String host = TestSupport.url(server);
            // The "Link" document holds the slides for an ordinary user and "Link2" the slides for
            // a commercial.
            TestSupport.put("Togo/Slide/Image/Link", "slide1", host + "link/1.png", "slide2", host + "link/2.png");
            TestSupport.put("Togo/Slide/Image/Link2", "slide1", host + "link2/1.png", "slide2", host + "link2/2.png");

            TestSupport.session("Togo", "Ama", "Users");
            TestSupport.start(MainMenu.class);
            // A plain user's menu is expected to load the first slide from Link.
            awaitRequest(asked, "/link/1.png");
            TestSupport.session("Togo", "Kofi", "Commercial");
            TestSupport.start(MainMenu.class);
            awaitRequest(asked, "/link2/1.png");
            // At this point each role has fetched only the first slide of its own document, once
            // each.
            assertEquals(Arrays.asList("/link/1.png", "/link2/1.png"), asked);
        } finally {
            // The server is stopped in finally, so its port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    private static void awaitRequest(List<String> asked, String path) throws InterruptedException {
        // The wait is at most 200 rounds of 25 ms, about five seconds, and idles the main looper
        // so that callbacks can issue the request.
        for (int i = 0; i < 200 && !asked.contains(path); i++) {
            TestSupport.idle();
            Thread.sleep(25);
        }
        assertTrue("the slider did not load " + path + " " + asked, asked.contains(path));
    }

    @Test
    public void recentProductsAndPromosListWithThePriceOfTheUsersRole() throws Exception {
        // Eleven products stamped 1000 ms to 11000 ms; only p3 is on promo.
        for (int i = 1; i <= 11; i++) {
            product("p" + i, "Produit " + i, i * 1000L, i == 3);
        }

        TestSupport.session("Togo", "Ama", "Users");
        MainMenu menu = TestSupport.start(MainMenu.class);
        // Ten of the eleven products are expected, newest first, so Produit 11 is at the top.
        View newest = firstRow(menu.findViewById(R.id.recycler_produit), 10);
        assertEquals("Produit 11", TestSupport.text(newest, R.id.tv_text1));
        assertEquals(Helpers.tools.formatPrice(1000), TestSupport.text(newest, R.id.tv_text2));
        // The old price of 1250 is shown struck through beside the price of 1000.
        assertEquals(Helpers.tools.formatPrice(1250), TestSupport.text(newest, R.id.tv_text3));
        assertTrue((((TextView) newest.findViewById(R.id.tv_text3)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("20%", TestSupport.text(newest, R.id.tv_promo_count));
        // The promo list holds just p3.
        View promo = firstRow(menu.findViewById(R.id.recycler_promo), 1);
        assertEquals("Produit 3", TestSupport.text(promo, R.id.tv_text1));
        assertEquals(Helpers.tools.formatPrice(1000), TestSupport.text(promo, R.id.tv_text2));

        TestSupport.session("Togo", "Kofi", "Commercial");
        menu = TestSupport.start(MainMenu.class);
        newest = firstRow(menu.findViewById(R.id.recycler_produit), 10);
        // A commercial sees prixCom (800) with the commission of 150 beneath it.
        assertEquals(Helpers.tools.formatPrice(800), TestSupport.text(newest, R.id.tv_text2));
        assertEquals("Commission: " + Helpers.tools.formatPrice(150), TestSupport.text(newest, R.id.tv_text3));
        // In the promo list a commercial's row shows the commission of 150 in place of the price.
        assertEquals(Helpers.tools.formatPrice(150), TestSupport.text(firstRow(menu.findViewById(R.id.recycler_promo), 1), R.id.tv_text2));

        TestSupport.session("Togo", "Ama", "Users", "affiliationCode", "AF12");
        menu = TestSupport.start(MainMenu.class);
        newest = firstRow(menu.findViewById(R.id.recycler_produit), 10);
        // An affiliate sees the price of 1000 with commissionAffilier (90) beneath it.
        assertEquals(Helpers.tools.formatPrice(1000), TestSupport.text(newest, R.id.tv_text2));
        assertEquals("Commission: " + Helpers.tools.formatPrice(90), TestSupport.text(newest, R.id.tv_text3));
    }

    /** Newer products on promo, older ones without: a grid row reused while the list scrolls shows the old price only for a promo. */
    @Test
    public void aRecycledRowShowsNoOldPriceForAProductWithoutPromo() throws Exception {
        // p6 to p10 are on promo (promoCount 20) and p1 to p5 are not. Newest first, positions 0
        // to 4 hold p10 to p6, the promo products.
        for (int i = 1; i <= 10; i++) {
            TestSupport.put("Togo/Produit/Collection/p" + i, "nom", "Produit " + i, "prix", 1000, "promoCount", i > 5 ? 20 : 0,
                    "oldPrix", 1250, "timestamp", new Date(i * 1000L));
        }
        TestSupport.session("Togo", "Ama", "Users");
        RecyclerView grid = TestSupport.start(MainMenu.class).findViewById(R.id.recycler_produit);
        TestSupport.awaitItemCount(grid, 10);
        for (int position = 0; position < 10; position++) {
            grid.scrollToPosition(position);
            // A 300 px high grid fits only a few rows, so scrolling rebinds reused row views.
            TestSupport.layOut(grid, 480, 300);
            View row = grid.findViewHolderForAdapterPosition(position).itemView;
            assertEquals(position < 5 ? View.VISIBLE : View.GONE, row.findViewById(R.id.tv_text3).getVisibility());
        }
    }

    /**
     * An ordinary user sees shortcuts 1 and 2, and shortcut 2 opens MainSemaine. A commercial sees
     * shortcuts 3 and 4 and the "Semaine" label. The other shortcuts open the coming-soon dialog.
     */
    @Test
    public void eachRoleSeesItsShortcutsAndTheComingSoonOnesSaySo() {
        TestSupport.session("Togo", "Ama", "Users");
        MainMenu menu = TestSupport.start(MainMenu.class);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.llay_side1).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.llay_side2).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.llay_side3).getVisibility());
        menu.findViewById(R.id.llay_side2).performClick();
        assertEquals(MainSemaine.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.llay_side1).performClick();
        assertEquals("Cette fonctionnalité sera disponible dans les prochaines mise à jour",
                message(ShadowDialog.getLatestDialog()));

        TestSupport.session("Togo", "Kofi", "Commercial");
        menu = TestSupport.start(MainMenu.class);
        assertEquals(View.GONE, menu.findViewById(R.id.llay_side1).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.llay_side3).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.llay_side4).getVisibility());
        assertEquals("Semaine", TestSupport.text(menu, R.id.tv_compte));
        menu.findViewById(R.id.llay_side4).performClick();
        assertEquals("Cette fonctionnalité sera disponible dans les prochaines mise à jour",
                message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void theAccountShortcutOpensTheProfileOfASignedInUserWithoutARole() {
        // A signed-in user with a null role still reaches AccountProfileFragment from the account
        // shortcut.
        TestSupport.signIn("ama@example.tg");
        TestSupport.session("Togo", "Ama", null);
        MainMenu menu = TestSupport.start(MainMenu.class);
        menu.findViewById(R.id.llay_compte).performClick();
        TestSupport.idle();
        assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.frame_main_menu) instanceof AccountProfileFragment);
    }

    @Test
    public void theCountrySwitchStoresTheNewCountryAndRestartsTheMenu() {
        TestSupport.session("Togo", "Ama", "Users");
        MainMenu menu = TestSupport.start(MainMenu.class);

        menu.findViewById(R.id.iv_image).performClick();
        // The country dialog opens from the flag image; choosing Benin saves it under the "pays"
        // preference.
        ShadowDialog.getLatestDialog().findViewById(R.id.cv_benin).performClick();
        TestSupport.idle();

        assertEquals("Benin", TestSupport.prefs().getString("pays", null));
        // The menu starts a new MainMenu and finishes itself, so the new country takes effect.
        assertEquals(MainMenu.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void contactOpensTheWhatsAppChooserWithTheCountrysNumber() {
        TestSupport.session("Togo", "Ama", "Users");
        MainMenu menu = TestSupport.start(MainMenu.class);
        menu.findViewById(R.id.iv_contact).performClick();
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        // The WhatsApp link is wrapped in a chooser and carried in the chooser's EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent whatsapp = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // An ordinary user gets the country's number with a "+" in front.
        assertEquals("https://api.whatsapp.com/send?phone=+22890000001&text=+", whatsapp.getDataString());

        // A commercial contacts the recruiter's number as stored.
        TestSupport.session("Togo", "Kofi", "Commercial", "phoneRecruteur", "22891112233");
        menu = TestSupport.start(MainMenu.class);
        menu.findViewById(R.id.iv_contact).performClick();
        whatsapp = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // A commercial's link uses phoneRecruteur exactly as stored, with no "+" added.
        assertEquals("https://api.whatsapp.com/send?phone=22891112233&text=+", whatsapp.getDataString());
    }

    @Test
    public void theAffiliateButtonShowsTheCodeAndTotalOrOpensAffiliationOrAsksToSignIn() {
        TestSupport.session("Togo", "Ama", "Users");
        MainMenu menu = TestSupport.start(MainMenu.class);
        // A user who is not signed in gets a dialog whose connection link opens ConnectionFragment
        // and selects the account tab.
        menu.findViewById(R.id.iv_affiliate).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_connection).performClick();
        TestSupport.idle();
        assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.frame_main_menu) instanceof ConnectionFragment);
        assertEquals(R.id.menu_compte, ((BottomNavigationView) menu.findViewById(R.id.bottom_navigation)).getSelectedItemId());

        // After signing in, but with no affiliation code, the button opens MainAffiliation.
        String uid = TestSupport.signIn("ama@example.tg");
        menu = TestSupport.start(MainMenu.class);
        menu.findViewById(R.id.iv_affiliate).performClick();
        assertEquals(MainAffiliation.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        TestSupport.session("Togo", "Ama", "Users", "affiliationCode", "AF12");
        // With a code set, the sheet shows the code, and the total read from UserAffiliationCount
        // appears in a snackbar once the sheet is dismissed.
        TestSupport.put("Togo/UserAffiliationCount/Collection/" + uid, "total", 7);
        menu = TestSupport.start(MainMenu.class);
        menu.findViewById(R.id.iv_affiliate).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("AF12", ((TextView) sheet.findViewById(R.id.tv_text2)).getText().toString());
        sheet.findViewById(R.id.iv_total).performClick();
        TestSupport.idle();
        assertFalse(sheet.isShowing());
        assertEquals("Total de client affilier: 7", TestSupport.snackbarText(menu));
    }
}
