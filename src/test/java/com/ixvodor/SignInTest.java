/*
 * Tests each way to sign in: the signed-out menu tabs, the SMS code flow on LoginScreen with its
 * resend countdown, and Google sign-in from the menu. setUp stores the country in preferences
 * before any screen opens. sendCode types a number and returns the code PhoneAuthProvider issued
 * for it, and typeCode enters a code digit by digit and validates it. signInWithGoogle answers the
 * account picker with a result intent. Outcomes are checked through the signed-in user, the stored
 * preferences, the token document and the next activity started.
 */
package com.ixvodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Equals the +228 prefix that sendCode adds, followed by the eight digits the tests type.
     */
    private static final String PHONE = "+22890123456";

    @Before
    public void setUp() {
        TestSupport.reset();
        // commit makes the country available synchronously, before any screen reads it.
        TestSupport.prefs().edit().putString("pays", "Togo").commit();
    }

    @Test
    public void theSignedOutTabsOfferPhoneGoogleAndFacebook() {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();

        // Each tab is opened by a click, and idling lets its content appear before its cards are
        // clicked.
        menu.findViewById(R.id.menu_commande).performClick();
        TestSupport.idle();
        menu.findViewById(R.id.cv_phone).performClick();
        assertEquals(LoginScreen.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        menu.findViewById(R.id.menu_compte).performClick();
        TestSupport.idle();
        menu.findViewById(R.id.cv_google).performClick();
        assertEquals("Connexion Gmail", sheetTitle());
        menu.findViewById(R.id.cv_facebook).performClick();
        assertEquals("Connexion facebook", sheetTitle());
        Dialog facebook = ShadowDialog.getLatestDialog();
        facebook.findViewById(R.id.cv_connection).performClick();
        // On the facebook sheet, the button only closes the sheet.
        assertFalse(facebook.isShowing());
    }

    @Test
    public void aBadNumberIsRefused() {
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();

        login.findViewById(R.id.tv_connection).performClick();
        TestSupport.idle();
        assertEquals("Taper votre numéro de téléphone...", TestSupport.snackbarText(login));

        // Seven digits fail the length check, so no code is requested.
        TestSupport.type(login, R.id.et_phone, "9012345");
        login.findViewById(R.id.tv_connection).performClick();
        TestSupport.idle();
        assertEquals("Le numéro doit ètre composé de 8 chiffres...", ShadowToast.getTextOfLatestToast());

        // No code was issued for the prefixed number, and the code entry fields stay hidden.
        assertNull(PhoneAuthProvider.issuedCodeFor("+2289012345"));
        assertEquals(View.GONE, login.findViewById(R.id.linearLayoutCode).getVisibility());
    }

    @Test
    public void aRegisteredPhoneSignsInWithTheSmsCode() {
        String uid = TestSupport.signInByPhone(PHONE);
        // Signing out after creating the phone account leaves a known uid with no current user.
        FirebaseAuth.getInstance().signOut();
        TestSupport.put("Togo/UserPhone/Collection/" + PHONE, "uid", uid);
        TestSupport.put("Togo/Users/Collection/" + uid, "nom", "Ama", "phone", PHONE, "pays", "Togo", "role", "Client");
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();

        sendCode(login, "90123456");
        assertEquals(View.VISIBLE, login.findViewById(R.id.linearLayoutCode).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.llay_connection).getVisibility());
        // The count shows 59 right after the code is sent.
        assertEquals("Renvoyer le code dans: 59", TestSupport.text(login, R.id.tv_renvoyer));

        // After 60 s a new code can be sent: its dialog closes when the code is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // After 60 seconds the count is replaced by the resend label, and the resend card is
        // shown.
        assertEquals("Renvoyer", TestSupport.text(login, R.id.tv_renvoyer));
        assertEquals(View.VISIBLE, login.findViewById(R.id.cv_renvoyer).getVisibility());
        login.findViewById(R.id.cv_renvoyer).performClick();
        Dialog sending = ShadowDialog.getLatestDialog();
        assertTrue(sending.isShowing());
        TestSupport.idle();
        assertFalse(sending.isShowing());

        String code = PhoneAuthProvider.issuedCodeFor(PHONE);
        // Changes only the last digit: a final 0 becomes 1 and any other digit becomes 0, so the
        // typed code always differs. For example, 482917 becomes 482910.
        typeCode(login, code.substring(0, 5) + (code.charAt(5) == '0' ? '1' : '0'));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Le code de vérification est incorecte"));
        // A wrong code leaves nobody signed in.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        typeCode(login, code);
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals("Ama", TestSupport.prefs().getString("nom", null));
        assertEquals("Client", TestSupport.prefs().getString("role", null));
        assertEquals(PHONE, TestSupport.prefs().getString("phone", null));
        assertEquals(MainMenu.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // A successful sign-in also stores this install's token under the uid.
        assertEquals(TestSupport.installToken(), TestSupport.read("Togo/Token/Collection/" + uid).getString("token"));
    }

    /** The count is on screen from the first code, and the card sends a new code at the end of each count. */
    @Test
    public void theCountShowsAndEachCountsEndOffersANewCode() {
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();

        sendCode(login, "90123456");
        assertTrue(login.findViewById(R.id.tv_renvoyer).isShown());
        // Two rounds show that the countdown restarts each time a new code is sent.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            // Unlike performClick, checkedPerformClick fails unless the card is visible and
            // enabled.
            shadowOf((View) login.findViewById(R.id.cv_renvoyer)).checkedPerformClick();
            TestSupport.idle();
            assertEquals("Renvoyer le code dans: 59", TestSupport.text(login, R.id.tv_renvoyer));
        }
    }

    @Test
    public void anUnknownPhoneGoesToRegistration() {
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();

        // No UserPhone document exists for this number, so the verified phone leads to
        // registration.
        typeCode(login, sendCode(login, "90123456"));

        assertTrue(TestSupport.prefs().getBoolean("inscription", false));
        assertEquals(PHONE, TestSupport.prefs().getString("inscriptionPhone", null));
        assertEquals(LoginScreenInscription.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    /** A registered number whose profile is gone is told so, and the screen is usable again. */
    @Test
    public void aRegisteredPhoneWithoutAProfileIsToldSo() {
        // The phone document points to a uid that has no Users document.
        TestSupport.put("Togo/UserPhone/Collection/" + PHONE, "uid", "gone");
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();

        typeCode(login, sendCode(login, "90123456"));

        assertEquals("Cet utilisateur n'existe pas...", ShadowToast.getTextOfLatestToast());
        // The latest dialog is closed, so nothing blocks the screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aGoogleAccountWithAProfileSignsIn() {
        String uid = TestSupport.signIn("ama@gmail.com");
        FirebaseAuth.getInstance().signOut();
        // The profile is keyed by the Google uid and exists before the sign-in.
        TestSupport.put("Togo/Users/Collection/" + uid, "nom", "Ama", "phone", PHONE, "pays", "Togo", "role", "Commercial",
                "phoneRecruteur", "+22891000000");
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();

        signInWithGoogle(menu, "ama@gmail.com");

        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals("Ama", TestSupport.prefs().getString("nom", null));
        // The profile's role is stored under the autoLogin key.
        assertEquals("Commercial", TestSupport.prefs().getString("autoLogin", null));
        assertEquals("+22891000000", TestSupport.prefs().getString("phoneRecruteur", null));
        assertEquals(MainMenu.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());
        assertEquals(TestSupport.installToken(), TestSupport.read("Togo/Token/Collection/" + uid).getString("token"));
    }

    @Test
    public void aGoogleAccountWithoutAProfileGoesToRegistration() {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();

        signInWithGoogle(menu, "kofi@gmail.com");

        assertTrue(TestSupport.prefs().getBoolean("inscription", false));
        assertEquals(LoginScreenInscription.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }

    /** Account tab, Gmail, Continuer, then the picker answers with this account. */
    private void signInWithGoogle(MainMenu menu, String email) {
        menu.findViewById(R.id.menu_compte).performClick();
        TestSupport.idle();
        menu.findViewById(R.id.cv_google).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cv_connection).performClick();
        // Takes the picker launched for a result and answers it with RESULT_OK and an intent built
        // for the given email.
        ShadowActivity.IntentForResult picker = shadowOf(menu).getNextStartedActivityForResult();
        shadowOf(menu).receiveResult(picker.intent, Activity.RESULT_OK,
                GoogleSignIn.buildSignInResultIntent(email, "Ama"));
        TestSupport.idle();
    }

    /** Types the number, taps Connexion and returns the SMS code sent to it. */
    private String sendCode(LoginScreen login, String number) {
        TestSupport.type(login, R.id.et_phone, number);
        login.findViewById(R.id.tv_connection).performClick();
        TestSupport.idle();
        // Looks up the issued code by the full number, which is null if no code was sent.
        return PhoneAuthProvider.issuedCodeFor("+228" + number);
    }

    private void typeCode(LoginScreen login, String code) {
        int[] fields = {R.id.editext1, R.id.editext2, R.id.editext3, R.id.editext4, R.id.editext5, R.id.editext6};
        for (int i = 0; i < 6; i++) {
            // One character goes into each of the six fields, so the code must have at least six
            // characters or substring throws.
            TestSupport.type(login, fields[i], code.substring(i, i + 1));
        }
        login.findViewById(R.id.cv_valider).performClick();
        TestSupport.idle();
    }

    private String sheetTitle() {
        // The title of the most recently shown sheet, read from its tv_text1 view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_text1)).getText().toString();
    }
}
