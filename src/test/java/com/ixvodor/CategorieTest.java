/*
 * Robolectric tests for the category browser (MainCategorie) and the per-group product list
 * (MainProduitCategorie). Each test seeds product and category documents under Togo/Produit
 * through TestSupport, opens the screen, and reads back the texts and visibility of RecyclerView
 * rows and dialogs. setUp starts every test from a reset state with a Togo client session, and
 * product() writes documents with fixed prices so that every expected price is known. Results load
 * in the background, so every list check goes through rows(), which polls until the expected texts
 * appear. Searches run in the dialog that the search icon opens, which
 * ShadowDialog.getLatestDialog returns.
 */
package com.ixvodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import common.helpers.Helpers;

@RunWith(RobolectricTestRunner.class)
public class CategorieTest {

    @Before
    public void setUp() {
        // The session is opened only after the reset, so each test starts with a Togo client
        // session; tests that need another role replace it later with their own session call.
        TestSupport.reset();
        TestSupport.session("Togo", "Ama", "Client");
    }

    /** A product of {pays}/Produit/{collection}: its name, prices, commission and category list. */
    private static void product(String collection, String id, String nom, String... categories) {
        // Every product has the same numbers: prix 15000 is the price a client or affiliate sees,
        // prixCom 12000 is the commercial price, and commission is 2000. The categories and
        // nom_search are stored as lists, and nom_search holds only the lowercase name, so the
        // tests expect a search to match whole list entries.
        TestSupport.put("Togo/Produit/" + collection + "/" + id, "nom", nom, "prix", 15000, "prixCom", 12000, "commission", 2000,
                "categorie", Arrays.asList(categories), "nom_search", Arrays.asList(nom.toLowerCase()));
    }

    /**
     * The texts of the given view in each row the list shows, after waiting until they equal the
     * expected ones (an expected empty list must hold for a few rounds, as results load in the background).
     */
    private static List<String> rows(RecyclerView list, int textId, List<String> expected) throws InterruptedException {
        // This keeps the last texts read even when they never match, so the caller's assertEquals
        // reports the rows actually shown and not an empty list.
        List<String> texts = new ArrayList<>();
        // The wait is at most 100 rounds of 20 ms, about two seconds, before the last read is
        // returned.
        for (int i = 0; i < 100; i++) {
            // Idling the main looper lets background results reach the adapter before the list is
            // laid out.
            TestSupport.idle();
            // Rows exist as child views only after layout, and getChildCount counts only the rows
            // that fit in 480x800, so an expected list must fit on that screen.
            TestSupport.layOut(list, 480, 800);
            // A fresh list each round stops texts from earlier rounds from piling up.
            texts = new ArrayList<>();
            for (int c = 0; c < list.getChildCount(); c++) {
                texts.add(TestSupport.text(list.getChildAt(c), textId));
            }
            // A non-empty expectation stops at the first match. An empty one must also have lasted
            // at least eleven rounds (i >= 10), so a list that is empty only because its results
            // have not arrived yet is not taken as final.
            if (texts.equals(expected) && (!expected.isEmpty() || i >= 10)) {
                break;
            }
            Thread.sleep(20);
        }
        return texts;
    }

    /** Products carry their categories and search names as lists: the grid and the search must match list entries. */
    @Test
    public void categoryStripShowsTheChosenCategorysProductsAndSearchFindsByName() throws Exception {
        // Two categories, which the strip is expected to show in this order, Cuisine then Sport.
        TestSupport.put("Togo/Produit/Categorie/c1", "nom", "Cuisine");
        TestSupport.put("Togo/Produit/Categorie/c2", "nom", "Sport");
        product("Collection", "p1", "Mixeur", "Cuisine");
        // Ballon carries two categories, so choosing Sport must find it by one entry of its list.
        product("Collection", "p2", "Ballon", "Sport", "Loisirs");

        MainCategorie activity = Robolectric.buildActivity(MainCategorie.class).setup().get();
        RecyclerView strip = activity.findViewById(R.id.recycler_categorie);
        RecyclerView grid = activity.findViewById(R.id.recycler_produit);

        // The first category is chosen from the start, so the grid holds only its product, Mixeur.
        assertEquals(Arrays.asList("Cuisine", "Sport"), rows(strip, R.id.tv_nom, Arrays.asList("Cuisine", "Sport")));
        assertEquals(Arrays.asList("Mixeur"), rows(grid, R.id.tv_text1, Arrays.asList("Mixeur")));
        // A client sees prix (15000), not the commercial prixCom.
        assertEquals(Helpers.tools.formatPrice(15000), ((TextView) grid.getChildAt(0).findViewById(R.id.tv_text2)).getText().toString());

        // The Cuisine adapter is kept so the test can check that it is emptied once another
        // category is chosen.
        RecyclerView.Adapter<?> cuisine = grid.getAdapter();
        // Clicking the second row of the strip chooses Sport.
        strip.getChildAt(1).findViewById(R.id.llay_click).performClick();
        assertEquals(Arrays.asList("Ballon"), rows(grid, R.id.tv_text1, Arrays.asList("Ballon")));
        assertEquals(0, cuisine.getItemCount());
        // Only the chosen row shows the llay_select marker; the row chosen before loses it.
        assertEquals(View.VISIBLE, strip.getChildAt(1).findViewById(R.id.llay_select).getVisibility());
        assertEquals(View.GONE, strip.getChildAt(0).findViewById(R.id.llay_select).getVisibility());

        activity.findViewById(R.id.iv_search).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        RecyclerView results = search.findViewById(R.id.recycler_search);
        ((EditText) search.findViewById(R.id.et_search)).setText("BALLON");
        search.findViewById(R.id.iv_search).performClick();
        assertEquals(Arrays.asList("Ballon"), rows(results, R.id.tv_text1, Arrays.asList("Ballon")));
        assertEquals(View.GONE, search.findViewById(R.id.iv_empty).getVisibility());

        ((EditText) search.findViewById(R.id.et_search)).setText("ball");
        search.findViewById(R.id.iv_search).performClick();
        assertEquals(Arrays.asList(), rows(results, R.id.tv_text1, Arrays.asList()));
        assertEquals(View.VISIBLE, search.findViewById(R.id.iv_empty).getVisibility());
    }

    /** Forty categories: the chosen one keeps its products, and only its row the marker, while the strip scrolls step by step either way. */
    @Test
    public void theChosenCategoryStaysWhileTheStripScrolls() throws Exception {
        // Forty categories, "Rayon 10" to "Rayon 49", each with one product named with the same
        // number, so the grid content shows which category is chosen.
        for (int i = 10; i < 50; i++) {
            TestSupport.put("Togo/Produit/Categorie/c" + i, "nom", "Rayon " + i);
            product("Collection", "p" + i, "Article " + i, "Rayon " + i);
        }
        MainCategorie activity = Robolectric.buildActivity(MainCategorie.class).setup().get();
        RecyclerView strip = activity.findViewById(R.id.recycler_categorie);
        RecyclerView grid = activity.findViewById(R.id.recycler_produit);
        // The strip must hold all 40 categories before the last one can be scrolled to and
        // clicked.
        TestSupport.awaitItemCount(strip, 40);
        // Before any click, the first category, Rayon 10, is the chosen one.
        assertEquals(Arrays.asList("Article 10"), rows(grid, R.id.tv_text1, Arrays.asList("Article 10")));

        // The last row is brought into view and laid out; otherwise
        // findViewHolderForAdapterPosition(39) would return null.
        strip.scrollToPosition(39);
        TestSupport.idle();
        strip.findViewHolderForAdapterPosition(39).itemView.performClick();
        // The strip is swept left from its end and then right back in 40 px steps, so row views
        // are recycled in both directions.
        for (int direction : new int[]{-1, 1}) {
            do {
                strip.scrollBy(direction * 40, 0);
                TestSupport.idle();
                for (int c = 0; c < strip.getChildCount(); c++) {
                    View row = strip.getChildAt(c);
                    String name = TestSupport.text(row, R.id.tv_nom);
                    // At every step, each visible row shows the marker only if it is "Rayon 49".
                    // The category name is the assertion message, so a recycled row that kept a
                    // stale marker is named.
                    assertEquals(name, "Rayon 49".equals(name), row.findViewById(R.id.llay_select).getVisibility() == View.VISIBLE);
                }
            } while (strip.canScrollHorizontally(direction));
            // After each sweep the grid still lists only the chosen category's product.
            assertEquals(Arrays.asList("Article 49"), rows(grid, R.id.tv_text1, Arrays.asList("Article 49")));
        }
    }

    /** Opens the search dialog of the category browser and searches for the word. */
    private static RecyclerView search(MainCategorie activity, String word) {
        // Each call opens a new dialog, and getLatestDialog returns the newest, so a second search
        // in the same test works in the fresh dialog.
        activity.findViewById(R.id.iv_search).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.et_search)).setText(word);
        search.findViewById(R.id.iv_search).performClick();
        return search.findViewById(R.id.recycler_search);
    }

    /** A commercial finds a product at the commercial price with the commission, an affiliate at the price with the commission, as in the grid. */
    @Test
    public void theSearchShowsThePriceAndCommissionOfTheUsersRole() throws Exception {
        // The product exists before the activity starts, and the session becomes a commercial's
        // before the screen is built.
        product("Collection", "p1", "Mixeur", "Cuisine");
        TestSupport.session("Togo", "Kofi", "Commercial");
        MainCategorie activity = Robolectric.buildActivity(MainCategorie.class).setup().get();
        RecyclerView results = search(activity, "mixeur");
        assertEquals(Arrays.asList("Mixeur"), rows(results, R.id.tv_text1, Arrays.asList("Mixeur")));
        // A commercial sees prixCom (12000) and, on the third line, the commission of 2000.
        assertEquals(Helpers.tools.formatPrice(12000), TestSupport.text(results.getChildAt(0), R.id.tv_text2));
        assertEquals("Commission: " + Helpers.tools.formatPrice(2000), TestSupport.text(results.getChildAt(0), R.id.tv_text3));

        // The session changes while the same activity stays open, so the second search is expected
        // to use the new role.
        TestSupport.session("Togo", "Ama", "Client", "affiliationCode", "AF12");
        results = search(activity, "mixeur");
        assertEquals(Arrays.asList("Mixeur"), rows(results, R.id.tv_text1, Arrays.asList("Mixeur")));
        // A client with an affiliation code sees the client price of 15000, and the commission
        // line is shown as well.
        assertEquals(Helpers.tools.formatPrice(15000), TestSupport.text(results.getChildAt(0), R.id.tv_text2));
        assertEquals(View.VISIBLE, results.getChildAt(0).findViewById(R.id.tv_text3).getVisibility());
        assertEquals("Commission: " + Helpers.tools.formatPrice(2000), TestSupport.text(results.getChildAt(0), R.id.tv_text3));
    }

    /** Search results on promo and without promo: a row reused while the list scrolls shows the old price only for a promo. */
    @Test
    public void aRecycledSearchRowShowsNoOldPriceForAProductWithoutPromo() throws Exception {
        // Ten products, Lot 10 to Lot 19, all found by the entry "lot". Lot 10 to Lot 14 have a
        // promo (promoCount 20) and the others have none, yet all carry an oldPrix.
        for (int i = 10; i < 20; i++) {
            TestSupport.put("Togo/Produit/Collection/p" + i, "nom", "Lot " + i, "prix", 15000, "promoCount", i < 15 ? 20 : 0,
                    "oldPrix", 18000, "nom_search", Arrays.asList("lot"));
        }
        RecyclerView results = search(Robolectric.buildActivity(MainCategorie.class).setup().get(), "lot");
        TestSupport.awaitItemCount(results, 10);
        for (int position = 0; position < 10; position++) {
            results.scrollToPosition(position);
            // A 300 px high list fits only a few rows, so scrolling reuses row views that were
            // bound to other products.
            TestSupport.layOut(results, 480, 300);
            View row = results.findViewHolderForAdapterPosition(position).itemView;
            // The promo is worked out from the row's own name because the order of the results is
            // not assumed: "Lot 12".substring(4) is "12", and 12 < 15 means a promo.
            boolean promo = Integer.parseInt(TestSupport.text(row, R.id.tv_text1).substring(4)) < 15;
            assertEquals(promo ? View.VISIBLE : View.GONE, row.findViewById(R.id.tv_text3).getVisibility());
        }
    }

    /**
     * The group name "Electromenager" is expected to list the products of Réfrigérateur Et
     * Congélateurs and Cuisine only. The floating button opens a picker of category documents, and
     * choosing one replaces the list.
     */
    @Test
    public void groupNameListsItsSubCategoriesAndTheButtonPicksAnother() throws Exception {
        // Four products in Togo/Produit/List. Only Frigo and Four are expected under the group,
        // and Tapis and Laptop are expected to be left out.
        product("List", "l1", "Frigo", "Réfrigérateur Et Congélateurs");
        product("List", "l2", "Four", "Cuisine");
        product("List", "l3", "Tapis", "Sport Et Dégraissage");
        product("List", "l4", "Laptop", "Informatique");
        // The only category document, so the picker is expected to offer just Informatique.
        TestSupport.put("Togo/Produit/Categorie/c1", "nom", "Informatique");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainProduitCategorie.class);
        // The group name reaches the screen in the "categorie" extra and is shown as the title.
        intent.putExtra("categorie", "Electromenager");
        MainProduitCategorie activity = Robolectric.buildActivity(MainProduitCategorie.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_produit);

        assertEquals("Electromenager", ((TextView) activity.findViewById(R.id.tv_categorie)).getText().toString());
        // The list shows product names in upper case.
        assertEquals(Arrays.asList("FRIGO", "FOUR"), rows(list, R.id.tv_text1, Arrays.asList("FRIGO", "FOUR")));
        // tv_text4 of the first row shows the commission of 2000.
        assertEquals(Helpers.tools.formatPrice(2000), ((TextView) list.getChildAt(0).findViewById(R.id.tv_text4)).getText().toString());

        activity.findViewById(R.id.fab).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView categories = picker.findViewById(R.id.recycler_categorie);
        assertEquals(Arrays.asList("Informatique"), rows(categories, R.id.tv_nom, Arrays.asList("Informatique")));
        // Once the categories have loaded, the loading view is hidden.
        assertEquals(View.GONE, picker.findViewById(R.id.llay_chargement).getVisibility());

        // Picking a category closes the picker, shows its name as the title and lists only its
        // products.
        categories.getChildAt(0).findViewById(R.id.cv_click).performClick();
        assertFalse(picker.isShowing());
        assertEquals("Informatique", ((TextView) activity.findViewById(R.id.tv_categorie)).getText().toString());
        assertEquals(Arrays.asList("LAPTOP"), rows(list, R.id.tv_text1, Arrays.asList("LAPTOP")));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar_bottom).getVisibility());
        // The picker's adapter is left empty after the choice.
        assertEquals(0, categories.getAdapter().getItemCount());
    }
}
