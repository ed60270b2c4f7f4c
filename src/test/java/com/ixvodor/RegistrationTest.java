/*
 * Drives the registration screen reached after a sign-in that has no profile, for both client and
 * commercial accounts. openAfterPhoneSignIn stores the preferences the screen starts from, signs
 * in by phone and records the uid that the assertions use to find written documents. Each test
 * fills the identity fields, picks an account type and submits. A client then answers the
 * affiliate code dialog through confirmAffiliateCode, while a commercial types the recruiter's
 * code on the form itself. Successful runs are checked against the phone, user and token documents
 * and the stored preferences. Failed runs are checked by the message shown and by documents and
 * activities that must be absent.
 */
package com.ixvodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Full stored form of the number. Typing its last eight digits into the phone field yields
     * this same string, which the Google scenario relies on.
     */
    private static final String PHONE = "+22890000001";

    /**
     * Set by openAfterPhoneSignIn. A test must open the screen that way before it reads documents
     * through this uid.
     */
    private String uid;

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void aClientRegistersWithoutAffiliateCode() {
        LoginScreenInscription screen = openAfterPhoneSignIn();

        fillIdentity(screen);
        screen.findViewById(R.id.cb_client).performClick();
        screen.findViewById(R.id.tv_connection).performClick();
        // Confirming with an empty code registers the user without an affiliate.
        confirmAffiliateCode("");

        assertEquals(uid, TestSupport.read("Togo/UserPhone/Collection/" + PHONE).getString("uid"));
        DocumentSnapshot user = TestSupport.read("Togo/Users/Collection/" + uid);
        assertEquals("Users", user.getString("role"));
        assertEquals("Koffi Ama", user.getString("nom"));
        assertEquals(PHONE, user.getString("phone"));
        assertNull(user.getString("affilieur"));
        assertTokenStored();
        assertRegisteredAndMenuOpened(screen, "Users");
    }

    @Test
    public void aClientRegistersWithAValidAffiliateCode() {
        // Seeds the affiliate that code AF12 resolves to, together with its current total of 4.
        TestSupport.put("Togo/UserAffiliation/Collection/AF12", "nom", "Kodjo Afi", "uid", "affiliate-uid");
        TestSupport.put("Togo/UserAffiliationCount/Collection/affiliate-uid", "total", 4L);
        LoginScreenInscription screen = openAfterPhoneSignIn();

        fillIdentity(screen);
        screen.findViewById(R.id.cb_client).performClick();
        screen.findViewById(R.id.tv_connection).performClick();
        confirmAffiliateCode("AF12");

        DocumentSnapshot user = TestSupport.read("Togo/Users/Collection/" + uid);
        assertEquals("Users", user.getString("role"));
        assertEquals("Kodjo Afi", user.getString("affilieur"));
        assertEquals("AF12", user.getString("affilieurCode"));
        assertEquals("affiliate-uid", user.getString("affilieurUid"));
        // Registering with the code adds one to the affiliate's total: 4 was seeded, so 5 is read
        // back.
        assertEquals(5L, (long) TestSupport.read("Togo/UserAffiliationCount/Collection/affiliate-uid").getLong("total"));
        assertTokenStored();
        assertRegisteredAndMenuOpened(screen, "Users");
        // The affiliate code used is also kept in preferences after registration.
        assertEquals("AF12", TestSupport.prefs().getString("affilieurCode", null));
    }

    @Test
    public void clientRegistrationRefusesMissingFieldsAnUnknownCodeAndAUsedPhone() {
        LoginScreenInscription screen = openAfterPhoneSignIn();
        View submit = screen.findViewById(R.id.tv_connection);

        // The checks come in the screen's order: each one is shown until its field is filled.
        submit.performClick();
        assertEquals("Entrer votre nom...", TestSupport.snackbarText(screen));
        TestSupport.type(screen, R.id.et_nom, "Koffi");
        submit.performClick();
        assertEquals("Entrer votre prénom...", TestSupport.snackbarText(screen));
        TestSupport.type(screen, R.id.et_prenom, "Ama");
        submit.performClick();
        assertEquals("Entrer votre ville...", TestSupport.snackbarText(screen));
        TestSupport.type(screen, R.id.et_ville, "Lomé");
        submit.performClick();
        assertEquals("Entrer votre quartier...", TestSupport.snackbarText(screen));
        TestSupport.type(screen, R.id.et_quartier, "Bè");
        submit.performClick();
        assertEquals("Selectionner le type de compte...", TestSupport.snackbarText(screen));

        screen.findViewById(R.id.cb_client).performClick();
        submit.performClick();
        // NOPE matches no UserAffiliation document, so neither the user nor the phone document is
        // written and no next screen opens.
        confirmAffiliateCode("NOPE");
        assertEquals("Votre code affiliation est invalide...", ShadowToast.getTextOfLatestToast());
        assertFalse(TestSupport.read("Togo/Users/Collection/" + uid).exists());
        assertFalse(TestSupport.read("Togo/UserPhone/Collection/" + PHONE).exists());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Signed in with Google, the number is typed here and must not belong to another account.
        TestSupport.reset();
        // Unlike openAfterPhoneSignIn, this setup stores no inscriptionPhone. The phone document
        // already names another uid.
        TestSupport.put("Togo/UserPhone/Collection/" + PHONE, "phone", PHONE, "uid", "someone-else");
        TestSupport.prefs().edit().putString("pays", "Togo").putBoolean("inscription", true).commit();
        String googleUid = TestSupport.signIn("ama@example.com");
        screen = Robolectric.buildActivity(LoginScreenInscription.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llay_phone).getVisibility());
        fillIdentity(screen);
        screen.findViewById(R.id.cb_client).performClick();
        screen.findViewById(R.id.tv_connection).performClick();
        // The phone field is required once it is shown. It is checked before any affiliate dialog,
        // since no dialog is confirmed until a number is typed.
        assertEquals("Entrer votre numéro de téléphone...", TestSupport.snackbarText(screen));
        // Eight digits typed give exactly PHONE, which the seed has already assigned to
        // someone-else.
        TestSupport.type(screen, R.id.et_phone, "90000001");
        screen.findViewById(R.id.tv_connection).performClick();
        confirmAffiliateCode("");
        assertEquals(PHONE + " est déja utilisé...", ShadowToast.getTextOfLatestToast());
        // The refused attempt leaves the existing owner in place.
        assertEquals("someone-else", TestSupport.read("Togo/UserPhone/Collection/" + PHONE).getString("uid"));
        assertFalse(TestSupport.read("Togo/Users/Collection/" + googleUid).exists());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Once corrected, the number typed is the one checked and kept.
        TestSupport.type(screen, R.id.et_phone, "90000002");
        screen.findViewById(R.id.tv_connection).performClick();
        confirmAffiliateCode("");
        // The corrected number gets its own phone document, owned by the Google uid.
        assertEquals(googleUid, TestSupport.read("Togo/UserPhone/Collection/+22890000002").getString("uid"));
        assertEquals("+22890000002", TestSupport.prefs().getString("phone", null));
    }

    @Test
    public void aCommercialRegistersWithTheRecruitersCode() {
        // The recruiter document is keyed by its code, so typing REC7 finds it. Its fields are
        // copied into the user document under names ending in Recruteur.
        TestSupport.put("Togo/Recruteur/Identifiant/REC7",
                "nom", "Mensah Yao", "identifiant", "REC7", "uid", "recruiter-uid", "phone", "+22891111111");
        LoginScreenInscription screen = openAfterPhoneSignIn();

        fillIdentity(screen);
        screen.findViewById(R.id.cb_commercial).performClick();
        // Ticking commercial reveals the recruiter code, profession and payment number fields.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llay_commercial).getVisibility());
        TestSupport.type(screen, R.id.et_code, "REC7");
        TestSupport.type(screen, R.id.et_profession, "Vendeur");
        TestSupport.type(screen, R.id.et_payement, "91234567");
        screen.findViewById(R.id.tv_connection).performClick();
        // No affiliate dialog follows for a commercial. Idling alone lets the recruiter lookup and
        // the writes finish.
        TestSupport.idle();

        assertEquals(uid, TestSupport.read("Togo/UserPhone/Collection/" + PHONE).getString("uid"));
        DocumentSnapshot user = TestSupport.read("Togo/Users/Collection/" + uid);
        assertEquals("Commercial", user.getString("role"));
        assertEquals(true, user.getBoolean("commercial"));
        assertEquals("Vendeur", user.getString("profession"));
        assertEquals("91234567", user.getString("payement_number"));
        assertEquals("Mensah Yao", user.getString("nomRecruteur"));
        assertEquals("REC7", user.getString("identifiantRecruteur"));
        assertEquals("recruiter-uid", user.getString("uidRecruteur"));
        assertEquals("+22891111111", user.getString("phoneRecruteur"));
        assertTokenStored();
        assertRegisteredAndMenuOpened(screen, "Commercial");
        assertEquals("recruiter-uid", TestSupport.prefs().getString("uidRecruteur", null));
    }

    @Test
    public void commercialRegistrationRefusesMissingFieldsAndAWrongRecruiterCode() {
        LoginScreenInscription screen = openAfterPhoneSignIn();
        View submit = screen.findViewById(R.id.tv_connection);
        fillIdentity(screen);
        screen.findViewById(R.id.cb_commercial).performClick();

        // Recruiter fields are checked in the order code, profession, payment. Whether the code
        // exists is checked only after all three are filled.
        submit.performClick();
        assertEquals("Veuillez renseigner le code de votre recruteur", TestSupport.snackbarText(screen));
        // BAD1 passes the emptiness check but matches no recruiter document.
        TestSupport.type(screen, R.id.et_code, "BAD1");
        submit.performClick();
        assertEquals("Veuillez renseigner votre profession", TestSupport.snackbarText(screen));
        TestSupport.type(screen, R.id.et_profession, "Vendeur");
        submit.performClick();
        assertEquals("Veuillez renseigner votre numéro de paiement", TestSupport.snackbarText(screen));
        TestSupport.type(screen, R.id.et_payement, "91234567");
        submit.performClick();
        TestSupport.idle();

        // The wrong code is reported only after the lookup, and the flow stops before any user or
        // token document is written.
        assertEquals("Code recruteur incorrect....", TestSupport.snackbarText(screen));
        assertFalse(TestSupport.read("Togo/Users/Collection/" + uid).exists());
        assertFalse(TestSupport.read("Togo/Token/Collection/" + uid).exists());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void cancellingTheRegistrationSignsOutAndOpensTheMenu() {
        LoginScreenInscription screen = openAfterPhoneSignIn();

        // The close icon asks for confirmation; only the positive button is exercised here.
        screen.findViewById(R.id.iv_close).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        // With a default of true, this check passes only if the flag was written as false, not
        // merely removed.
        assertFalse(TestSupport.prefs().getBoolean("inscription", true));
        assertNull(TestSupport.prefs().getString("inscriptionPhone", null));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** As LoginScreen leaves it for a new number: country chosen, signed in by SMS, registration pending. */
    private LoginScreenInscription openAfterPhoneSignIn() {
        // commit writes synchronously, so these values are in place before the activity reads them
        // during setup.
        TestSupport.prefs().edit().putString("pays", "Togo")
                .putBoolean("inscription", true).putString("inscriptionPhone", PHONE).commit();
        // Kept so the assertions can find this user's phone, user and token documents.
        uid = TestSupport.signInByPhone(PHONE);
        return Robolectric.buildActivity(LoginScreenInscription.class).setup().get();
    }

    private static void fillIdentity(LoginScreenInscription screen) {
        TestSupport.type(screen, R.id.et_nom, "Koffi");
        TestSupport.type(screen, R.id.et_prenom, "Ama");
        TestSupport.type(screen, R.id.et_ville, "Lomé");
        TestSupport.type(screen, R.id.et_quartier, "Bè");
    }

    /** Types the code in the affiliate dialog and validates it. */
    private static void confirmAffiliateCode(String code) {
        // Uses the dialog shown most recently; the test fails here if that dialog is no longer
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.et_code)).setText(code);
        // An empty string confirms with no code at all.
        dialog.findViewById(R.id.tv_connection).performClick();
        // Lets the lookups and writes started by the dialog finish before the caller asserts.
        TestSupport.idle();
    }

    private void assertTokenStored() {
        // The token document is keyed by uid and must hold the token that TestSupport reports for
        // this install.
        assertEquals(TestSupport.installToken(), TestSupport.read("Togo/Token/Collection/" + uid).getString("token"));
    }

    private static void assertRegisteredAndMenuOpened(LoginScreenInscription screen, String role) {
        // The same default-true check applies: a missing flag would fail here.
        assertFalse(TestSupport.prefs().getBoolean("inscription", true));
        assertEquals(role, TestSupport.prefs().getString("role", null));
        assertEquals(PHONE, TestSupport.prefs().getString("phone", null));
        // getNextStartedActivity removes the intent it returns, so each test can check the next
        // screen only once.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
