/*
 * Robolectric tests of product search and the product lists. Products are seeded through the
 * product helper, lists are read row by row through names and row, and the tests check which
 * products each screen shows, in what order, and what a row opens. Search matches a word against
 * each product's lowercase nom_search words. The products tab must show all 25 products newest
 * first. The flash, promo and week screens each filter on their own flag and sort newest first on
 * their own time field.
 */
package com.ixvodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvodor.model.Produit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import common.helpers.Helpers;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        // Default session with role "Users" and no affiliation code; a test that needs one
        // replaces it.
        TestSupport.session("Togo", "Ama", "Users");
    }

    /** A product of Togo/Produit/Collection with its search words and any other fields as pairs. */
    private static void product(String id, String nom, Object... more) {
        // Five base pairs (ten entries) come first, with nom_search holding the lowercase words of
        // the name, e.g. "Mixeur Rouge" → ["mixeur", "rouge"]. copyOf pads the array to make room
        // for the extra pairs.
        Object[] fields = Arrays.copyOf(new Object[] {"nom", nom, "prix", 1000, "prixCom", 800, "commission", 150,
                "nom_search", Arrays.asList(nom.toLowerCase().split(" "))}, 10 + more.length);
        // Appends the caller's pairs after the ten base entries, so a field given in more comes
        // after its default.
        System.arraycopy(more, 0, fields, 10, more.length);
        TestSupport.put("Togo/Produit/Collection/" + id, fields);
    }

    /** Waits until the list holds that many rows, lays it out and returns the rows' names in order. */
    private static List<String> names(RecyclerView list, int count) throws InterruptedException {
        // Rows load asynchronously, so this waits for the count before reading them.
        TestSupport.awaitItemCount(list, count);
        List<String> names = new ArrayList<>();
        for (int position = 0; position < count; position++) {
            // Each row is scrolled to first, because only laid-out rows have a view holder to
            // read.
            names.add(TestSupport.text(row(list, position), R.id.tv_text1));
        }
        return names;
    }

    /** Scrolls the list to that row, lays it out and returns the row's view. */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Without this layout, findViewHolderForAdapterPosition would find no holder for the row
        // just scrolled to.
        TestSupport.layOut(list, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Starts the list screen and returns its product list. */
    private static RecyclerView listOf(Class<? extends Activity> screen) {
        // Builds and sets up the screen, then hands back its product list.
        return Robolectric.buildActivity(screen).setup().get().findViewById(R.id.recycler_produit);
    }

    /** Opens the home screen's search dialog and searches for the word. */
    private static Dialog search(MainMenu menu, String word) {
        menu.findViewById(R.id.cv_search).performClick();
        // The dialog opened by cv_search is the one returned, even if the search shows another
        // dialog afterwards.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_search)).setText(word);
        dialog.findViewById(R.id.iv_search).performClick();
        TestSupport.idle();
        return dialog;
    }

    @Test
    public void aSearchWordListsTheProductsWhoseSearchNamesHoldIt() throws Exception {
        product("p1", "Mixeur Rouge");
        product("p2", "Ballon Rouge");
        product("p3", "Mixeur Vert");
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();

        // Matching "Rouge" against the lowercase word "rouge" means the typed word is expected to
        // be lowercased first.
        Dialog dialog = search(menu, "Rouge");
        List<String> found = names(dialog.findViewById(R.id.recycler_search), 2);
        // Compared as sets because search order is not part of the rule.
        assertEquals(new HashSet<>(Arrays.asList("Mixeur Rouge", "Ballon Rouge")), new HashSet<>(found));
        assertEquals(View.GONE, dialog.findViewById(R.id.iv_empty).getVisibility());
        // Whichever dialog was opened last is closed again once the search ends.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** An affiliate's search results show the affiliate commission, as the home grid does. */
    @Test
    public void anAffiliateFindsProductsWithTheAffiliateCommission() throws Exception {
        TestSupport.session("Togo", "Ama", "Users", "affiliationCode", "AF12");
        // The affiliate commission, 90, is expected to replace the default commission of 150.
        product("p1", "Mixeur Rouge", "commissionAffilier", 90);
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();

        RecyclerView found = search(menu, "Rouge").findViewById(R.id.recycler_search);
        assertEquals(Arrays.asList("Mixeur Rouge"), names(found, 1));
        assertEquals("Commission: " + Helpers.tools.formatPrice(90), TestSupport.text(row(found, 0), R.id.tv_text3));
    }

    @Test
    public void aWordWithoutMatchShowsTheEmptyImageAndAnEmptyFieldDoesNothing() throws Exception {
        product("p1", "Mixeur Rouge");
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();

        Dialog dialog = search(menu, "");
        // An empty word opens no further dialog and sets no adapter.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertNull(((RecyclerView) dialog.findViewById(R.id.recycler_search)).getAdapter());

        ((EditText) dialog.findViewById(R.id.et_search)).setText("velo");
        dialog.findViewById(R.id.iv_search).performClick();
        TestSupport.idle();
        // A word with no match still sets an adapter, holding zero rows, and shows the empty
        // image.
        assertEquals(0, ((RecyclerView) dialog.findViewById(R.id.recycler_search)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.iv_empty).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theProductsTabListsEveryProductNewestFirstPageAfterPageAndARowOpensIt() throws Exception {
        // Timestamps 1 s to 25 s, so "Produit 25" is the newest.
        for (int i = 1; i <= 25; i++) {
            product("p" + i, "Produit " + i, "timestamp", new Date(i * 1000L));
        }
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.menu_produit).performClick();
        TestSupport.idle();

        RecyclerView list = menu.findViewById(R.id.recycler_produit);
        List<String> expected = new ArrayList<>();
        for (int i = 25; i >= 1; i--) {
            expected.add("Produit " + i);
        }
        // All 25 must appear, so loading has to continue past a first page.
        assertEquals(expected, names(list, 25));

        row(list, 0).findViewById(R.id.llay_click).performClick();
        Intent detail = shadowOf(menu).getNextStartedActivity();
        assertEquals(MainProduitDetail.class.getName(), detail.getComponent().getClassName());
        // The row passes its Produit to the detail screen as the serializable "produit" extra.
        assertEquals("Produit 25", ((Produit) detail.getSerializableExtra("produit")).getNom());
    }

    @Test
    public void flashPromoAndWeekListTheirOwnProductsEachByItsOwnTime() throws Exception {
        // Each product sets the three flags and three times, with a different time per list, so
        // each order shows which field that list sorts on.
        product("a", "A", "flash", true, "promo2", true, "week", true,
                "promoTime4", new Date(3000), "promoTime2", new Date(1000), "promoTime3", new Date(2000));
        product("b", "B", "flash", true, "promo2", true, "week", true,
                "promoTime4", new Date(2000), "promoTime2", new Date(3000), "promoTime3", new Date(1000));
        // C has the largest promoTime2 and promoTime3 but is false on promo2 and week, so it must
        // stay out of those two lists.
        product("c", "C", "flash", true, "promo2", false, "week", false,
                "promoTime4", new Date(1000), "promoTime2", new Date(9000), "promoTime3", new Date(9000));
        product("d", "D", "flash", false, "promo2", false, "week", true,
                "promoTime4", new Date(9000), "promoTime2", new Date(9000), "promoTime3", new Date(500));

        // Flash sorts newest first on promoTime4: 3000, 2000, 1000 gives A, B, C.
        assertEquals(Arrays.asList("A", "B", "C"), names(listOf(MainFlash.class), 3));
        // Promo sorts on promoTime2: B (3000) before A (1000).
        assertEquals(Arrays.asList("B", "A"), names(listOf(MainPromo.class), 2));
        // Week sorts on promoTime3: A 2000, B 1000, D 500.
        assertEquals(Arrays.asList("A", "B", "D"), names(listOf(MainSemaine.class), 3));
    }

    @Test
    public void anEmptyListSaysSoAndStopsItsSpinner() {
        // The only product is off promo, so the promo list has nothing to show.
        product("p1", "Mixeur Rouge", "promo2", false, "promoTime2", new Date(1000));
        Activity promo = TestSupport.start(MainPromo.class);
        assertEquals("Aucun produit...", ShadowToast.getTextOfLatestToast());
        // The bottom spinner must be hidden even though no rows ever loaded.
        assertEquals(View.GONE, promo.findViewById(R.id.progress_bar_bottom).getVisibility());
    }
}
