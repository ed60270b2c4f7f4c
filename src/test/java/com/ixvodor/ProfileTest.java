/*
 * Robolectric tests of MainMenu's account tab for a customer and for a commercial. setUp resets
 * state and signs in a user; the returned uid keys that user's document and appears in the seeded
 * sale documents. Each test seeds a session and documents, then opens the tab through the bottom
 * navigation. It drives the edit sheet, the information dialogs and the commission sheet, and
 * checks the stored document, the preferences and Session.personnel. confirmLogout checks that
 * logging out signs out of FirebaseAuth, empties preferences, starts SplashScreen and finishes the
 * menu.
 */
package com.ixvodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.ixvodor.util.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The account tab: the profile of a customer and of a commercial. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * The signed-in user's id. It names the user document and is listed in every sale's uidList.
     */
    private String uid;

    @Before
    public void setUp() {
        TestSupport.reset();
        uid = TestSupport.signIn("ama@example.com");
    }

    /** Opens MainMenu and its account tab; returns the tab's view. */
    private View openAccountTab(MainMenu menu) {
        BottomNavigationView navigation = menu.findViewById(R.id.bottom_navigation);
        // Selecting the item and then idling lets the fragment transaction run before the fragment
        // is looked up in frame_main_menu.
        navigation.setSelectedItemId(R.id.menu_compte);
        TestSupport.idle();
        return menu.getSupportFragmentManager().findFragmentById(R.id.frame_main_menu).getView();
    }

    private void sale(String id, String seller, boolean paid, long commission, long quantity) {
        // Each sale lists the seller and the signed-in user in uidList, uses the seller as both
        // uid and commercial_id, and has a fixed price of 5000. Only the pay flag, commission and
        // quantite vary.
        TestSupport.put("Togo/Sale/Collection/" + id, "uidList", Arrays.asList(seller, uid), "uid", seller,
                "commercial_id", seller, "pay", paid, "commission", commission, "quantite", quantity,
                "prix", 5000L);
    }

    /** The sheet's value text (R.id.tv_text2) of the latest dialog, as digits only. */
    private String sheetAmount() {
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Non-digits are stripped, so the amount can be compared without depending on the currency
        // format.
        return ((TextView) sheet.findViewById(R.id.tv_text2)).getText().toString().replaceAll("\\D", "");
    }

    /** Opens the edit sheet from the row, types the value and saves. */
    private void edit(View tab, int row, String value) {
        tab.findViewById(row).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.editext)).setText(value);
        sheet.findViewById(R.id.cv_save).performClick();
        TestSupport.idle();
    }

    private void confirmLogout(MainMenu menu, View tab) {
        tab.findViewById(R.id.llay_deconnecter).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only the positive button carries out the logout; the checks that follow show its
        // effects.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(TestSupport.prefs().getAll().isEmpty());
        assertEquals(SplashScreen.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void accountProfileEditsTheNameTotalsCommissionAndLogsOut() {
        // The affilieur value is what the tab shows after "Affilier par:". The affiliation code
        // marks the client as an affiliate.
        TestSupport.session("Togo", "Ama Koffi", "Client", "affilieur", "Kodjo", "affiliationCode", "affiliation1234");
        TestSupport.put("Togo/Users/Collection/" + uid, "nom", "Ama Koffi");
        sale("s1", "seller1", false, 200L, 4L);
        sale("s2", "seller2", false, 100L, 5L);
        sale("s3", "seller1", true, 1000L, 1L);          // already paid
        sale("s4", uid, false, 1000L, 1L);               // the user's own sale
        MainMenu menu = TestSupport.start(MainMenu.class);
        View tab = openAccountTab(menu);

        assertEquals("Ama Koffi", ((TextView) tab.findViewById(R.id.tv_nom)).getText().toString());
        assertEquals("Affilier par: Kodjo", ((TextView) tab.findViewById(R.id.tv_compte)).getText().toString());

        edit(tab, R.id.llay_username, "Ama Mensah");
        // A saved name is written in three places: the user document, the "nom" preference and
        // Session.personnel.
        assertEquals("Ama Mensah", TestSupport.read("Togo/Users/Collection/" + uid).getString("nom"));
        assertEquals("Ama Mensah", TestSupport.prefs().getString("nom", null));
        assertEquals("Ama Mensah", Session.personnel.getNom());

        tab.findViewById(R.id.iv_commission).performClick();
        TestSupport.idle();
        // The total is commission times quantity over unpaid sales by other sellers: s1 gives
        // 200×4 = 800 and s2 gives 100×5 = 500, for 1300. Paid s3 and the user's own s4 are left
        // out.
        assertEquals("1300", sheetAmount());

        tab.findViewById(R.id.llay_historique).performClick();
        assertEquals(MainHistorique.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        tab.findViewById(R.id.llay_notification).performClick();
        assertEquals(MainNotification.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        confirmLogout(menu, tab);
    }

    @Test
    public void anEmptyNameIsRefusedAndNothingIsWritten() {
        TestSupport.session("Togo", "Ama Koffi", "Client");
        TestSupport.put("Togo/Users/Collection/" + uid, "nom", "Ama Koffi");
        View tab = openAccountTab(TestSupport.start(MainMenu.class));

        edit(tab, R.id.llay_username, "   ");

        // A name of only spaces counts as empty: a toast appears, the sheet stays open, and
        // neither the document nor the preference changes.
        assertEquals("Remplissez d'abord le champs....", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Ama Koffi", TestSupport.read("Togo/Users/Collection/" + uid).getString("nom"));
        assertEquals("Ama Koffi", TestSupport.prefs().getString("nom", null));
    }

    @Test
    public void commercialProfileShowsRecruiterEditsNameAndPaymentNumberAndLogsOut() {
        // The recruiter name and identifier come from the session and are shown in the two
        // information dialogs.
        TestSupport.session("Togo", "Kofi Mensah", "Commercial",
                "nomRecruteur", "Yao Agbeko", "identifiantRecruteur", "REC-77");
        TestSupport.put("Togo/Users/Collection/" + uid, "nom", "Kofi Mensah");
        sale("s1", "seller1", false, 500L, 3L);
        sale("s2", "seller1", true, 500L, 3L);           // already paid
        MainMenu menu = TestSupport.start(MainMenu.class);
        View tab = openAccountTab(menu);

        assertEquals("Kofi Mensah", ((TextView) tab.findViewById(R.id.tv_nom)).getText().toString());
        // For a commercial, the tv_compte line shows the role instead of the affiliating person.
        assertEquals("Commercial", ((TextView) tab.findViewById(R.id.tv_compte)).getText().toString());

        tab.findViewById(R.id.llay_recruteur).performClick();
        assertEquals("Yao Agbeko", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_text2)).getText().toString());
        tab.findViewById(R.id.llay_code).performClick();
        assertEquals("REC-77", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_text2)).getText().toString());

        edit(tab, R.id.llay_username, "Kofi Agbeko");
        edit(tab, R.id.llay_payement, "91234567");
        assertEquals("Kofi Agbeko", TestSupport.read("Togo/Users/Collection/" + uid).getString("nom"));
        // The payment number is stored as payement_number in both the document and the
        // preferences, and in Session.personnel.
        assertEquals("91234567", TestSupport.read("Togo/Users/Collection/" + uid).getString("payement_number"));
        assertEquals("Kofi Agbeko", TestSupport.prefs().getString("nom", null));
        assertEquals("91234567", TestSupport.prefs().getString("payement_number", null));
        assertEquals("91234567", Session.personnel.getPayement_number());

        tab.findViewById(R.id.iv_commission).performClick();
        TestSupport.idle();
        // Only s1 counts: 500×3 = 1500, while the paid s2 is left out.
        assertEquals("1500", sheetAmount());

        confirmLogout(menu, tab);
    }
}
