/*
 * Tests the settings screen, which edits the signed-in user's name and payment number and fetches
 * a commercial code from auth claims. setUp seeds a session and the user's Distributeur document,
 * and tearDown clears any custom claims set for the uid. Saved values are checked both in that
 * document and in the online_user preferences. Refusals are checked by the toast shown and by the
 * document staying unchanged.
 */
package com.ixvodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    private String uid;
    /**
     * The signed-in user's Distributeur document, read back to check saves.
     */
    private String path;

    @Before
    public void setUp() {
        TestSupport.reset();
        uid = TestSupport.signIn("kofi@example.com");
        path = "Togo/Distributeur/List/" + uid;
        TestSupport.session("Togo", "Kofi", "Commercial", "origin", "Kara");
        TestSupport.put(path, "nom", "Kofi", "payement", "90112233");
    }

    @After
    public void tearDown() {
        // Resets any claims a test set for this uid.
        FirebaseAuth.setCustomUserClaims(uid, null);
    }

    private SharedPreferences userPrefs(MainSetting screen) {
        // The screen's own online_user preferences, read through its context.
        return screen.getSharedPreferences("online_user", Context.MODE_PRIVATE);
    }

    @Test
    public void showsTheUserSavesNameAndPaymentAndReportsTheCommercialCode() {
        MainSetting screen = TestSupport.start(MainSetting.class);
        EditText name = screen.findViewById(R.id.et_nom);
        EditText payment = screen.findViewById(R.id.et_payement);
        assertEquals("Kofi", name.getText().toString());
        assertEquals("Kara", ((TextView) screen.findViewById(R.id.tv_origin)).getText().toString());
        assertEquals(View.VISIBLE, payment.getVisibility());
        assertEquals("90112233", payment.getText().toString());

        name.setText("Kofi Mensah");
        screen.findViewById(R.id.iv_nom).performClick();
        TestSupport.idle();
        // Surrounding spaces are dropped before saving, so " 91445566 " is stored as 91445566.
        payment.setText(" 91445566 ");
        screen.findViewById(R.id.iv_payement).performClick();
        TestSupport.idle();

        assertEquals("Kofi Mensah", TestSupport.read(path).getString("nom"));
        assertEquals("91445566", TestSupport.read(path).getString("payement"));
        assertEquals("91445566", userPrefs(screen).getString("payement", null));
        assertEquals("Kofi Mensah", userPrefs(screen).getString("nom", null));
        assertEquals("Enrégistrement terminée...", ShadowToast.getTextOfLatestToast());

        Map<String, Object> claims = new HashMap<>();
        claims.put("commercial", true);
        claims.put("code", "C-77");
        // The claims are set after the screen has started, and pressing the code icon is what
        // picks them up.
        FirebaseAuth.setCustomUserClaims(uid, claims);
        screen.findViewById(R.id.iv_xcode).performClick();
        TestSupport.idle();
        assertEquals("Votre code commercial est le C-77", ShadowToast.getTextOfLatestToast());
        assertTrue(userPrefs(screen).getBoolean("commercial", false));
        assertEquals("C-77", userPrefs(screen).getString("Xcode", null));
    }

    @Test
    public void refusesBlankInputsAndANonCommercialToken() {
        MainSetting screen = TestSupport.start(MainSetting.class);

        ((EditText) screen.findViewById(R.id.et_nom)).setText("   ");
        // A name made only of spaces counts as blank and is refused.
        screen.findViewById(R.id.iv_nom).performClick();
        TestSupport.idle();
        assertEquals("Veuillez renseigner votre nom d'utilisateur...", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.et_payement)).setText("");
        screen.findViewById(R.id.iv_payement).performClick();
        TestSupport.idle();
        assertEquals("Veuillez renseigner votre numéro de paiement...", ShadowToast.getTextOfLatestToast());
        // Neither refused value reached the document.
        assertEquals("Kofi", TestSupport.read(path).getString("nom"));
        assertEquals("90112233", TestSupport.read(path).getString("payement"));

        // With no commercial claim, only the refresh toast shows and no Xcode is stored.
        screen.findViewById(R.id.iv_xcode).performClick();
        TestSupport.idle();
        assertEquals("Actualisation...", ShadowToast.getTextOfLatestToast());
        assertFalse(userPrefs(screen).contains("Xcode"));
    }
}
