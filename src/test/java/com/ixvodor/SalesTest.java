/*
 * Tests the sales history and commission screens against sale documents seeded through the sale
 * helper. setUp signs a user in and keeps the uid. Each sale places that uid in uidList, the buyer
 * field or the commercial field, and those fields decide which screen shows the sale. Each test
 * sets a session, starts a screen and reads its RecyclerView rows through OrderViewHolder to check
 * order, text and the visibility of optional parts. One test also recycles a row, and another
 * stops the live list.
 */
package com.ixvodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.ixvodor.holder.OrderViewHolder;
import com.ixvodor.model.Vente;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import common.helpers.Helpers;

@RunWith(RobolectricTestRunner.class)
public class SalesTest {

    private String uid;

    @Before
    public void setUp() {
        TestSupport.reset();
        uid = TestSupport.signIn("kofi@example.com");
    }

    /** A sale of {pays}/Sale/Collection, made at the given minute. */
    private void sale(String id, String buyerUid, String commercialId, boolean pay, long commission,
                      long quantite, long prix, int minute, String... uidList) {
        // Each minute adds 60,000 ms to the timestamp, so a higher minute is a newer sale. A null
        // commercialId also makes the commercial name null.
        TestSupport.put("Togo/Sale/Collection/" + id, "id", id, "nom", "Produit " + id, "client", "Client " + id,
                "date", "2021-5-" + minute, "uid", buyerUid, "uidList", Arrays.asList(uidList),
                "commercial", commercialId == null ? null : "Kofi", "commercial_id", commercialId,
                "payement_number", "90112233", "pay", pay, "commission", commission, "quantite", quantite,
                "prix", prix, "timestamp", new Date(1_600_000_000_000L + minute * 60_000L));
    }

    @Test
    public void historyListsOwnAndAffiliateSalesNewestFirstOrTheEmptyState() {
        TestSupport.session("Togo", "Ama", "Users", "affiliationCode", "AF12");
        // Started before any sale exists, so the empty-state layout must be visible.
        MainHistorique empty = TestSupport.start(MainHistorique.class);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.llay_empty).getVisibility());

        sale("own", uid, null, false, 0, 2, 2000, 1, uid);
        sale("affiliate", "buyer", "commercial", false, 500, 3, 4000, 2, "buyer", uid);
        // The sale named other lists only its buyer in uidList, so it is left out and the list
        // holds two rows.
        sale("other", "buyer", "commercial", false, 500, 1, 4000, 3, "buyer");

        MainHistorique screen = TestSupport.start(MainHistorique.class);
        RecyclerView list = screen.findViewById(R.id.recycler_vente);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, screen.findViewById(R.id.llay_empty).getVisibility());

        // Rows run newest first: the affiliate sale at minute 2 is row 0, and the own sale at
        // minute 1 is row 1.
        OrderViewHolder affiliate = TestSupport.viewHolder(list, 0);
        assertEquals("Produit affiliate", affiliate.nomText.getText().toString());
        String message = affiliate.textText.getText().toString();
        assertTrue(message, message.startsWith("Vous avez affilier un utilisateur (Client affiliate)"));
        // The affiliate amount is commission times quantity: 500 × 3 = 1500.
        assertTrue(message, message.contains(Helpers.tools.formatPrice(1500)));
        affiliate.clickLayout.performClick();
        assertEquals(View.VISIBLE, affiliate.expandLayout2.getVisibility());

        OrderViewHolder own = TestSupport.viewHolder(list, 1);
        assertEquals("Produit own", own.nomText.getText().toString());
        assertEquals("Vous", own.clientText.getText().toString());
        // The own total is price times quantity: 2000 × 2 = 4000. With no commission, the
        // commission layout and state icon stay hidden.
        assertEquals("Total: " + Helpers.tools.formatPrice(4000), own.stateText.getText().toString());
        assertEquals("Quantité: 2", own.quantityText.getText().toString());
        assertEquals(View.GONE, own.commissionLayout.getVisibility());
        assertEquals(View.GONE, own.stateIcon.getVisibility());
        own.clickLayout.performClick();
        // Own rows expand a different layout from affiliate rows.
        assertEquals(View.VISIBLE, own.expandLayout.getVisibility());
    }

    @Test
    public void aRecycledHistoryRowShowsTheCommissionAndPaymentOfItsNewSale() {
        TestSupport.session("Togo", "Kofi", "Commercial");
        sale("withBoth", uid, "commercial", false, 500, 3, 4000, 1, uid);
        sale("plain", uid, null, false, 0, 1, 4000, 2, uid);
        sale("bare", uid, null, false, 0, 1, 4000, 3, uid);
        // Newest first gives bare, plain, withBoth. Only bare loses its payment number, and it has
        // no commission, so its row starts with both optional parts hidden.
        TestSupport.doc("Togo/Sale/Collection/bare").update(Collections.singletonMap("payement_number", null));
        TestSupport.idle();
        MainHistorique screen = TestSupport.start(MainHistorique.class);
        RecyclerView list = screen.findViewById(R.id.recycler_vente);
        // One row on screen and no cache of off-screen rows: a row scrolled off goes to the pool and is rebound.
        list.setItemViewCacheSize(0);
        TestSupport.layOut(list, 1080, 1);
        OrderViewHolder bare = (OrderViewHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals(View.GONE, bare.commissionLayout.getVisibility());
        assertEquals(View.GONE, bare.paymentLayout.getVisibility());

        // Scrolling one row at a time sends bare's holder to the pool, and the row at position 2
        // is bound from it.
        for (int position = 1; position <= 2; position++) {
            list.scrollToPosition(position);
            TestSupport.layOut(list, 1080, 1);
        }

        // The same holder now shows withBoth, so binding must make the previously hidden parts
        // visible again.
        assertSame(bare, list.findViewHolderForAdapterPosition(2));
        assertEquals("Produit withBoth", bare.nomText.getText().toString());
        assertEquals(View.VISIBLE, bare.commissionLayout.getVisibility());
        assertEquals(View.VISIBLE, bare.paymentLayout.getVisibility());
    }

    @Test
    public void leavingTheHistoryStopsItsLiveList() {
        TestSupport.session("Togo", "Ama", "Users");
        sale("first", uid, null, false, 0, 1, 4000, 1, uid);
        ActivityController<MainHistorique> screen = Robolectric.buildActivity(MainHistorique.class).setup();
        TestSupport.idle();
        RecyclerView list = screen.get().findViewById(R.id.recycler_vente);
        assertEquals(1, list.getAdapter().getItemCount());

        // After the screen is destroyed, the adapter is expected to report no items at all, rather
        // than keep the old row or pick up the new sale.
        screen.pause().stop().destroy();
        sale("second", uid, null, false, 0, 1, 4000, 2, uid);

        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void commissionListsTheUnpaidSalesNewestFirstAndTheirTotal() {
        TestSupport.session("Togo", "Kofi", "Commercial");
        sale("older", "b1", uid, false, 500, 3, 4000, 1, "b1", uid);
        sale("newer", "b2", uid, false, 200, 2, 3000, 2, "b2", uid);
        sale("paid", "b3", uid, true, 900, 5, 3000, 3, "b3", uid);
        // Only unpaid sales whose commercial_id is this user count, so the sales named paid and
        // someoneElse are excluded.
        sale("someoneElse", "b4", "other", false, 900, 5, 3000, 4, "b4", "other");

        MainCommission screen = TestSupport.start(MainCommission.class);

        TextView total = screen.findViewById(R.id.tv_commission_total);
        assertEquals(View.VISIBLE, total.getVisibility());
        // The total sums commission times quantity over those sales: 500 × 3 + 200 × 2 = 1900.
        assertEquals(Helpers.tools.formatPrice(1900), total.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.progress_bar).getVisibility());
        @SuppressWarnings("unchecked")
        FirestoreRecyclerAdapter<Vente, ?> rows =
                (FirestoreRecyclerAdapter<Vente, ?>) ((RecyclerView) screen.findViewById(R.id.recycler_vente)).getAdapter();
        assertEquals(2, rows.getItemCount());
        // Newest first: the minute-2 sale comes before the minute-1 sale.
        assertEquals("newer", rows.getItem(0).getId());
        assertEquals("older", rows.getItem(1).getId());
        OrderViewHolder newest = TestSupport.viewHolder(screen.findViewById(R.id.recycler_vente), 0);
        assertEquals("Quantité: 2", newest.quantityText.getText().toString());
        // Row 0 is the sale named newer, whose commission is 200 × 2 = 400.
        assertEquals(Helpers.tools.formatPrice(400), newest.commissionText.getText().toString());
    }
}
