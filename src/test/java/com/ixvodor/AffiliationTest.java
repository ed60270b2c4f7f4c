/*
 * Robolectric tests of the affiliation sign-up screen. Each test starts from a reset store with a
 * signed-in Togo client, fills the three form fields through submit, and checks the registry
 * entry, counter, user document, notification, preferences and session left behind. The tests
 * expect affiliation1234 when it is free and affiliation1235 when another uid already holds it. A
 * blank field must leave every store untouched and the screen open.
 */
package com.ixvodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.firestore.DocumentSnapshot;
import com.ixvodor.util.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Joining the affiliation programme (MainAffiliation). */
@RunWith(RobolectricTestRunner.class)
public class AffiliationTest {

    /**
     * Uid returned by signIn in setUp, used to build each per-user document path.
     */
    private String uid;

    @Before
    public void setUp() {
        // Reset comes first, so no document, sign-in or session from an earlier test leaks into
        // this one.
        TestSupport.reset();
        uid = TestSupport.signIn("ama@example.com");
        // After country, name and role, the remaining arguments are key/value pairs, here the
        // phone number.
        TestSupport.session("Togo", "Ama Koffi", "Client", "phone", "90001234");
        TestSupport.put("Togo/Users/Collection/" + uid, "nom", "Ama Koffi");
    }

    /**
     * Types first name, last name and payment number in that order, then presses the submit view
     * and idles so the asserts see what the click's follow-up work wrote.
     */
    private void submit(MainAffiliation screen, String first, String last, String payment) {
        TestSupport.type(screen, R.id.et_text1, first);
        TestSupport.type(screen, R.id.et_text2, last);
        TestSupport.type(screen, R.id.et_text3, payment);
        screen.findViewById(R.id.tv_connection).performClick();
        TestSupport.idle();
    }

    @Test
    public void takesTheFirstFreeCodeAndRecordsIt() {
        // Marks the first code as taken by another uid, so the screen has to move on to
        // affiliation1235.
        TestSupport.put("Togo/UserAffiliation/Collection/affiliation1234", "uid", "someone-else");
        MainAffiliation screen = TestSupport.start(MainAffiliation.class);

        // The session name "Ama Koffi" is split at its space to prefill the first and last name
        // fields.
        assertEquals("Ama", TestSupport.text(screen, R.id.et_text1));
        assertEquals("Koffi", TestSupport.text(screen, R.id.et_text2));
        submit(screen, "Ama", "Koffi", "91234567");

        DocumentSnapshot registry = TestSupport.read("Togo/UserAffiliation/Collection/affiliation1235");
        assertEquals(uid, registry.getString("uid"));
        assertEquals("Ama Koffi", registry.getString("nom"));
        assertEquals("someone-else", TestSupport.read("Togo/UserAffiliation/Collection/affiliation1234").getString("uid"));
        // A new affiliate's counter document starts with total 0.
        assertEquals(Long.valueOf(0), TestSupport.read("Togo/UserAffiliationCount/Collection/" + uid).getLong("total"));
        DocumentSnapshot user = TestSupport.read("Togo/Users/Collection/" + uid);
        assertEquals("affiliation1235", user.getString("affiliationCode"));
        assertEquals("91234567", user.getString("payement_number"));
        // The name written at setUp is still there, so recording the code did not drop the user
        // document's other fields.
        assertEquals("Ama Koffi", user.getString("nom"));

        List<DocumentSnapshot> notes = TestSupport.documents("Togo/Notification/" + uid);
        assertEquals(1, notes.size());
        assertEquals("Programme affiliation", notes.get(0).getString("title"));
        assertTrue(notes.get(0).getString("message").contains("affiliation1235"));

        // The code ends up in three places: the user document, the shared preferences and
        // Session.personnel.
        assertEquals("affiliation1235", TestSupport.prefs().getString("affiliationCode", null));
        assertEquals("affiliation1235", Session.personnel.getAffiliationCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aOneWordNameOpensTheFormAndTheTypedNamesAreRecorded() {
        // Replaces setUp's session with a one-word name to exercise prefilling without a space.
        TestSupport.session("Togo", "Ama", "Client", "phone", "90001234");
        MainAffiliation screen = TestSupport.start(MainAffiliation.class);

        assertEquals("Ama", TestSupport.text(screen, R.id.et_text1));
        // With no space in the name, the last name field is left empty.
        assertEquals("", TestSupport.text(screen, R.id.et_text2));
        submit(screen, "Ama", "Mensah", "91234567");

        // The registry name joins the typed fields ("Ama" + "Mensah"), not the session name.
        assertEquals("Ama Mensah", TestSupport.read("Togo/UserAffiliation/Collection/affiliation1234").getString("nom"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aMissingFieldIsNamedAndNothingIsWritten() {
        MainAffiliation screen = TestSupport.start(MainAffiliation.class);

        // A payment number of a single space counts as missing.
        submit(screen, "Ama", "Koffi", " ");
        assertEquals("Taper votre numéro de paiement...", TestSupport.snackbarText(screen));
        submit(screen, "", "Koffi", "91234567");
        assertEquals("Taper votre nom...", TestSupport.snackbarText(screen));

        // After both refusals, no code is taken, the user has none, no notification exists and the
        // screen stays open.
        assertFalse(TestSupport.read("Togo/UserAffiliation/Collection/affiliation1234").exists());
        assertNull(TestSupport.read("Togo/Users/Collection/" + uid).getString("affiliationCode"));
        assertTrue(TestSupport.documents("Togo/Notification/" + uid).isEmpty());
        assertFalse(screen.isFinishing());
    }
}
