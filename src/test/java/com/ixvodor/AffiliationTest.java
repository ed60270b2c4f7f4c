package com.ixvodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.android.gms.tasks.Task;
import com.ixvodor.util.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Joining the affiliation programme (MainAffiliation). */
@RunWith(RobolectricTestRunner.class)
public class AffiliationTest {

    private String uid;

    @Before
    public void setUp() {
        TestSupport.reset();
        uid = TestSupport.signIn("ama@example.com");
        TestSupport.session("Togo", "Ama Koffi", "Client", "phone", "90001234");
        TestSupport.put("Togo/Users/Collection/" + uid, "nom", "Ama Koffi");
    }

    private MainAffiliation open() {
        MainAffiliation screen = Robolectric.buildActivity(MainAffiliation.class).setup().get();
        TestSupport.idle();
        return screen;
    }

    private void submit(MainAffiliation screen, String first, String last, String payment) {
        ((EditText) screen.findViewById(R.id.et_text1)).setText(first);
        ((EditText) screen.findViewById(R.id.et_text2)).setText(last);
        ((EditText) screen.findViewById(R.id.et_text3)).setText(payment);
        screen.findViewById(R.id.tv_connection).performClick();
        TestSupport.idle();
    }

    private QuerySnapshot notifications() {
        Task<QuerySnapshot> task = FirebaseFirestore.getInstance().collection("Togo").document("Notification")
                .collection(uid).get();
        TestSupport.idle();
        return task.getResult();
    }

    @Test
    public void takesTheFirstFreeCodeAndRecordsIt() {
        TestSupport.put("Togo/UserAffiliation/Collection/affiliation1234", "uid", "someone-else");
        MainAffiliation screen = open();

        assertEquals("Ama", ((EditText) screen.findViewById(R.id.et_text1)).getText().toString());
        assertEquals("Koffi", ((EditText) screen.findViewById(R.id.et_text2)).getText().toString());
        submit(screen, "Ama", "Koffi", "91234567");

        DocumentSnapshot registry = TestSupport.read("Togo/UserAffiliation/Collection/affiliation1235");
        assertEquals(uid, registry.getString("uid"));
        assertEquals("Ama Koffi", registry.getString("nom"));
        assertEquals("someone-else", TestSupport.read("Togo/UserAffiliation/Collection/affiliation1234").getString("uid"));
        assertEquals(Long.valueOf(0), TestSupport.read("Togo/UserAffiliationCount/Collection/" + uid).getLong("total"));
        DocumentSnapshot user = TestSupport.read("Togo/Users/Collection/" + uid);
        assertEquals("affiliation1235", user.getString("affiliationCode"));
        assertEquals("91234567", user.getString("payement_number"));
        assertEquals("Ama Koffi", user.getString("nom"));

        QuerySnapshot notes = notifications();
        assertEquals(1, notes.size());
        assertEquals("Programme affiliation", notes.getDocuments().get(0).getString("title"));
        assertTrue(notes.getDocuments().get(0).getString("message").contains("affiliation1235"));

        assertEquals("affiliation1235", TestSupport.prefs().getString("affiliationCode", null));
        assertEquals("affiliation1235", Session.personnel.getAffiliationCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aMissingFieldIsNamedAndNothingIsWritten() {
        MainAffiliation screen = open();

        submit(screen, "Ama", "Koffi", " ");
        assertEquals("Taper votre numéro de paiement...", snackbarText(screen));
        submit(screen, "", "Koffi", "91234567");
        assertEquals("Taper votre nom...", snackbarText(screen));

        assertFalse(TestSupport.read("Togo/UserAffiliation/Collection/affiliation1234").exists());
        assertNull(TestSupport.read("Togo/Users/Collection/" + uid).getString("affiliationCode"));
        assertTrue(notifications().isEmpty());
        assertFalse(screen.isFinishing());
    }

    private String snackbarText(MainAffiliation screen) {
        TextView text = screen.findViewById(com.google.android.material.R.id.snackbar_text);
        return text.getText().toString();
    }
}
