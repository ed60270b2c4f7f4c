/*
 * Robolectric tests of the orders tab in MainMenu, whose list shows the session user's orders from
 * "Togo/Commande/Collection". Orders are written as documents first, then a menu is built and the
 * tab tapped; rows are measured and laid out by hand so they can be read as views. The tests cover
 * row content and expanding, the instalments dialog, and baskets whose child orders open in a
 * sheet. They also cover editing and cancelling with their toasts, filtering by role with the
 * empty state, locking once delivery has started, recycled rows, and saving an order deleted in
 * the meantime.
 */
package com.ixvodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import common.helpers.Helpers;

@RunWith(RobolectricTestRunner.class)
public class OrdersListTest {

    /**
     * Ends in a slash so an id can be appended to form a document path.
     */
    private static final String ORDERS = "Togo/Commande/Collection/";
    /**
     * Uid of the signed-in user; in client sessions, orders whose uid matches it are the user's
     * own.
     */
    private String uid;

    @Before
    public void setUp() {
        TestSupport.reset();
        uid = TestSupport.signIn("client@example.com");
    }

    /** A top-level order of one product, as the order screens write it. */
    private void order(String id, String owner, String delivery, Object... more) {
        // Defaults: parent null marks a top-level order, and prix 1500 with quantite 2 gives the
        // 3000 total that rows show.
        Object[] fields = {"id", id, "uid", owner, "parent", null, "nom", "Sac " + id, "prix", 1500, "quantite", 2,
                "client", "Kofi", "client_number", "90112233", "date", "2024-5-12", "heure", "10H30",
                "lieux", "Lomé", "delivery", delivery};
        // The extra key and value pairs in more are appended after the defaults to form one flat
        // list for TestSupport.put.
        Object[] all = new Object[fields.length + more.length];
        System.arraycopy(fields, 0, all, 0, fields.length);
        System.arraycopy(more, 0, all, fields.length, more.length);
        TestSupport.put(ORDERS + id, all);
    }

    /** Opens MainMenu's orders tab and returns the orders list. */
    private RecyclerView openOrdersTab() {
        // A new MainMenu is built on each call, so orders written after an earlier call are read
        // at creation.
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.menu_commande).performClick();
        TestSupport.idle();
        return menu.findViewById(R.id.recyclerView);
    }

    private static List<View> rows(RecyclerView list) {
        // Idles first so pending snapshots and adapter updates reach the list before it is
        // measured.
        TestSupport.idle();
        // A 20000 pixel AT_MOST height leaves room for every row, so getChildCount counts all of
        // them and not just those a phone screen would fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 20000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static View emptyState(RecyclerView list) {
        // llay_empty is a sibling of the list, so it is looked up from the list's parent.
        return ((View) list.getParent()).findViewById(R.id.llay_empty);
    }

    @Test
    public void theOrdersTabListsTheUsersOrdersAndBaskets() {
        TestSupport.session("Togo", "Ama", "Client");
        // a1 has three instalments with only tranche1 paid, and an empty image.
        order("a1", uid, null, "tranche1", 1000L, "tranche2", 1000L, "tranche3", 1000L, "tranche1_pay", true, "image", "");
        // b1 has no name or price: it is a basket, and b1c belongs to it through its parent field.
        TestSupport.put(ORDERS + "b1", "id", "b1", "uid", uid, "parent", null);
        TestSupport.put(ORDERS + "b1c", "id", "b1c", "uid", uid, "parent", "b1", "nom", "Montre", "prix", 3000,
                "quantite", 1, "date", "2024-5-12", "heure", "9H0", "lieux", "Kara");
        // c1 belongs to another uid and is not listed, so two rows are expected: a1 and the basket
        // b1, with b1c shown only inside the basket sheet.
        order("c1", "someone-else", null);

        RecyclerView list = openOrdersTab();
        List<View> rows = rows(list);
        assertEquals(2, rows.size());
        assertEquals(View.GONE, emptyState(list).getVisibility());

        View single = rows.get(0);
        assertEquals("Sac a1", TestSupport.text(single, R.id.tv_nom));
        // Date and total go through the app's own formatters, so the expected text follows
        // whatever they produce.
        assertEquals(Helpers.dates.formatDate("2024-5-12") + " à 10H30", TestSupport.text(single, R.id.tv_date));
        // The total is prix times quantite: 1500 x 2 = 3000.
        assertEquals("Total: " + Helpers.tools.formatPrice(3000), TestSupport.text(single, R.id.tv_etat));

        // The row's details expand and fold again.
        single.findViewById(R.id.llay_click).performClick();
        assertEquals(View.VISIBLE, single.findViewById(R.id.llay_expand).getVisibility());
        assertEquals("Lomé", TestSupport.text(single, R.id.tv_lieux));
        assertEquals("Quantité: (2)", TestSupport.text(single, R.id.tv_quantite));
        single.findViewById(R.id.llay_click).performClick();
        assertEquals(View.GONE, single.findViewById(R.id.llay_expand).getVisibility());

        // The instalments icon shows the three instalments, the paid one in green.
        single.findViewById(R.id.iv_icon2).performClick();
        Dialog tranches = ShadowDialog.getLatestDialog();
        assertEquals("Tranche 1: " + Helpers.tools.formatPrice(1000), TestSupport.text(tranches.getWindow().getDecorView(), R.id.tv_text1));
        assertEquals("Tranche 2: " + Helpers.tools.formatPrice(1000), TestSupport.text(tranches.getWindow().getDecorView(), R.id.tv_text2));
        assertEquals("Tranche 3: " + Helpers.tools.formatPrice(1000), TestSupport.text(tranches.getWindow().getDecorView(), R.id.tv_text3));
        tranches.findViewById(R.id.iv_close).performClick();
        assertFalse(tranches.isShowing());

        // A basket row opens its child orders.
        View basket = rows.get(1);
        assertEquals("Panier", TestSupport.text(basket, R.id.tv_nom));
        // A basket row hides iv_icon.
        assertEquals(View.GONE, basket.findViewById(R.id.iv_icon).getVisibility());
        basket.findViewById(R.id.llay_click).performClick();
        // Tapping a basket opens a sheet with its own recycler, read with the same rows helper;
        // its progress bar is gone once the child is listed.
        Dialog sheet = ShadowDialog.getLatestDialog();
        List<View> children = rows(sheet.findViewById(R.id.recyclerViewMulti));
        assertEquals(1, children.size());
        assertEquals("Montre", TestSupport.text(children.get(0), R.id.tv_nom));
        assertEquals(View.GONE, sheet.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void editSavesTheChangesAndCancelDeletesAfterConfirmation() {
        TestSupport.session("Togo", "Ama", "Client");
        // a2 has delivery "Lose", a failed delivery that can still be cancelled.
        order("a1", uid, null);
        order("a2", uid, "Lose");

        List<View> rows = rows(openOrdersTab());
        rows.get(0).findViewById(R.id.tv_modifier).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et_client)).setText("Yao");
        ((EditText) edit.findViewById(R.id.et_lieuxLivraison)).setText("Kpalimé");
        // Plus raises the quantity from 2 to 3.
        edit.findViewById(R.id.iv_plus).performClick();
        edit.findViewById(R.id.cv_enregistrer).performClick();
        TestSupport.idle();
        assertEquals("Enrégistrement terminée...", ShadowToast.getTextOfLatestToast());
        DocumentSnapshot saved = TestSupport.read(ORDERS + "a1");
        assertEquals("Yao", saved.getString("client"));
        assertEquals("Kpalimé", saved.getString("lieux"));
        assertEquals(3L, (long) saved.getLong("quantite"));
        // The phone number was not touched and keeps its stored value.
        assertEquals("90112233", saved.getString("client_number"));

        // A failed delivery can be cancelled again, after the confirmation.
        rows.get(1).findViewById(R.id.tv_annuler).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Before confirming, the document still exists: cancelling deletes it only after the
        // positive button.
        assertTrue(TestSupport.read(ORDERS + "a2").exists());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("Commande annulée...", ShadowToast.getTextOfLatestToast());
        assertFalse(TestSupport.read(ORDERS + "a2").exists());
    }

    @Test
    public void ordersFollowTheRoleAndAreLockedOnceTheDeliveryStarted() {
        // Nothing of the user's: the empty state shows.
        TestSupport.session("Togo", "Kossi", "Commercial");
        // a1 is owned by uid, yet a Commercial session lists nothing, because for this role an
        // order counts as his by commercial_id, not by uid.
        order("a1", uid, null);
        RecyclerView none = openOrdersTab();
        assertEquals(0, rows(none).size());
        assertEquals(View.VISIBLE, emptyState(none).getVisibility());

        // A commercial sees the orders placed under his commercial_id.
        order("a2", "client-uid", "Progress2", "commercial_id", uid);
        // A fresh menu is opened so the order written just above is read.
        List<View> rows = rows(openOrdersTab());
        assertEquals(1, rows.size());
        assertEquals("Sac a2", TestSupport.text(rows.get(0), R.id.tv_nom));

        // Under way: neither editing nor cancelling opens anything.
        Dialog before = ShadowDialog.getLatestDialog();
        rows.get(0).findViewById(R.id.tv_modifier).performClick();
        rows.get(0).findViewById(R.id.tv_annuler).performClick();
        TestSupport.idle();
        // The latest dialog is unchanged, so neither tap opened one; instead a snackbar on the row
        // reports that the courier is on the way.
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertEquals("Le livreur est en route...", TestSupport.snackbarText(rows.get(0)));
        assertTrue(TestSupport.read(ORDERS + "a2").exists());
    }

    @Test
    public void aRowScrolledOntoAnOrderWithoutInstalmentsOffersNone() {
        TestSupport.session("Togo", "Ama", "Client");
        // Only a1 has instalments; a2 to a6 have none.
        order("a1", uid, null, "tranche1", 1000L, "tranche2", 1000L, "tranche3", 1000L);
        for (int i = 2; i <= 6; i++) order("a" + i, uid, null);
        RecyclerView list = openOrdersTab();
        int rowHeight = rows(list).get(0).getHeight();
        // The list is laid out one row tall, so each scroll by a row's height shows the next order
        // on a holder reused from a row that left the view.
        TestSupport.layOut(list, 1080, rowHeight);
        Dialog before = ShadowDialog.getLatestDialog();
        for (int position = 1; position <= 5; position++) {
            list.scrollBy(0, rowHeight);
            // Positions 1 to 5 are orders without instalments: tapping the icon opens no dialog
            // and leaves it with no colour filter, even on a holder that showed a1 before.
            ImageView icon = list.getLayoutManager().findViewByPosition(position).findViewById(R.id.iv_icon2);
            icon.performClick();
            assertEquals(before, ShadowDialog.getLatestDialog());
            assertNull(icon.getColorFilter());
        }
    }

    @Test
    public void savingAnOrderCancelledMeanwhileShowsTheError() {
        TestSupport.session("Togo", "Ama", "Client");
        order("a1", uid, null);
        rows(openOrdersTab()).get(0).findViewById(R.id.tv_modifier).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();

        // The order is cancelled on another device while the edit is open.
        TestSupport.doc(ORDERS + "a1").delete();
        // Idling lets the deletion reach the app before the save is tapped.
        TestSupport.idle();
        edit.findViewById(R.id.cv_enregistrer).performClick();
        TestSupport.idle();
        // The edit dialog closes, and the failure is reported in a toast that starts with "Erreur:
        // ".
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Erreur: "));
    }
}
