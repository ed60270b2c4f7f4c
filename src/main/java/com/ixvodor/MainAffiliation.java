/*
 * Enrols the signed-in user in the affiliation program. A form collects last name, first name and
 * payment number, and submitting it runs checkAffiliationCode, which builds a numeric code from
 * the phone number and probes Firestore until it finds a free affiliation document.
 * createAffiliation then commits one batch that updates the user, creates the code's affiliation
 * document and creates a zeroed counter. On success the code is saved to SharedPreferences, the
 * session is reloaded, a notification is written and the screen closes. progressDialog is shared
 * across the whole asynchronous chain: it is shown before the probe, dismissed on every success or
 * error path, and while it is visible further taps are ignored.
 */
package com.ixvodor;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.ixvodor.util.AppUtils;
import com.ixvodor.util.Session;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;

import common.helpers.Helpers;

import java.util.HashMap;
import java.util.Map;

public class MainAffiliation extends AppCompatActivity {

    private EditText lastNameInput;
    private EditText firstNameInput;
    private EditText paymentNumberInput;

    // Valeur numérique générée à partir des 4 derniers chiffres du téléphone
    private Integer codeSuffix;

    /**
     * Created on each accepted submit and read by both Firestore callbacks, which dismiss it
     * before reporting their result.
     */
    private AlertDialog progressDialog;

    private FirebaseAuth auth;
    private FirebaseFirestore db;

    /**
     * Trimmed form values captured on submit. createAffiliation reads them later from an
     * asynchronous callback, so they must be set before checkAffiliationCode starts.
     */
    private String lastName;
    private String firstName;
    private String paymentNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_affiliation);

        // Chargement des données sauvegardées
        AppUtils.loadPersonnelFromPrefs(this);

        // Order matters: loadExistingData reads Session.personnel, which the prefs load above
        // fills, and it writes into the EditTexts that bindViews must find first.
        bindViews();
        loadExistingData();
        registerEvents();
    }

    // ---------------------------
    // Liaison des vues et initialisations
    // ---------------------------
    private void bindViews() {
        lastNameInput = findViewById(R.id.et_text1);
        firstNameInput = findViewById(R.id.et_text2);
        paymentNumberInput = findViewById(R.id.et_text3);

        auth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();
    }

    /**
     * Splits the stored name on single spaces. The first word goes to last name, the second to
     * first name, and any further words are dropped, so "Kone Awa Marie" fills "Kone" and "Awa". A
     * name with no space leaves first name empty.
     */
    private void loadExistingData() {
        // Remplir nom et prénom à partir de la session
        lastNameInput.setText(Session.personnel.getNom().split(" ")[0]);
        firstNameInput.setText(Session.personnel.getNom().split(" ").length > 1 ? Session.personnel.getNom().split(" ")[1] : "");
        // The payment number is prefilled only when the session already holds one; otherwise the
        // field keeps its layout default.
        if (Session.personnel.getPayement_number() != null) {
            paymentNumberInput.setText(Session.personnel.getPayement_number());
        }
    }

    private void registerEvents() {
        // Bouton de soumission (tv_connection)
        findViewById(R.id.tv_connection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap while a submission is under way starts nothing.
                if (progressDialog != null && progressDialog.isShowing()) {
                    return;
                }
                // Trimming makes whitespace-only input count as empty for the checks below.
                lastName = lastNameInput.getText().toString().trim();
                firstName = firstNameInput.getText().toString().trim();
                paymentNumber = paymentNumberInput.getText().toString().trim();

                if (TextUtils.isEmpty(lastName)) {
                    Helpers.messages.showMessage(MainAffiliation.this, v, "Taper votre nom...");
                    return;
                }
                if (TextUtils.isEmpty(firstName)) {
                    Helpers.messages.showMessage(MainAffiliation.this, v, "Taper votre prenom...");
                    return;
                }
                if (TextUtils.isEmpty(paymentNumber)) {
                    Helpers.messages.showMessage(MainAffiliation.this, v, "Taper votre numéro de paiement...");
                    return;
                }

                // The dialog is shown before the asynchronous probe, so the guard at the top of
                // this listener rejects taps for the whole chain, including retries.
                progressDialog = Helpers.messages.createProgressDialog(MainAffiliation.this, "Chargement");
                progressDialog.show();
                checkAffiliationCode();
            }
        });

        // Bouton retour
        findViewById(R.id.iv_backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    // ---------------------------
    // Gestion de l'affiliation et du code
    // ---------------------------
    private void checkAffiliationCode() {
        // Générer un code à partir des 4 derniers chiffres du numéro de téléphone
        if (codeSuffix == null) {
            // Computed once and kept across retries and later submits. It parses the last four
            // characters of the phone, so "0701234567" gives 4567 and a phone ending in "0042"
            // gives 42, because parseInt drops leading zeros ("affiliation42"). The phone must
            // have at least four characters, and those four must parse as an integer, or substring
            // or parseInt throws.
            codeSuffix = Integer.parseInt(Session.personnel.getPhone().substring(Session.personnel.getPhone().length() - 4));
        }
        // For a suffix of 4567 this is "affiliation4567", which is used both as the document id
        // and as the saved code.
        final String affiliationId = "affiliation" + codeSuffix;

        // Vérifier si ce code existe déjà
        db.collection(Session.personnel.getPays())
                .document("UserAffiliation").collection("Collection")
                .document(affiliationId)
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            // Only a missing document means the code is free. The notification and
                            // the batch then go out as two separate writes, and the notification
                            // goes out only once the batch has succeeded.
                            if (!task.getResult().exists()) {
                                // Le code est disponible : créer l'affiliation
                                createAffiliation(affiliationId);
                            } else {
                                // Le code existe déjà : générer un nouveau suffixe et réessayer
                                codeSuffix++;
                                // Each taken id increments the suffix by one and issues a new get,
                                // so if 4567 is taken, affiliation4568 is probed next. The loop
                                // ends only when a free id is found or a read fails, and the
                                // suffix can grow past four digits.
                                checkAffiliationCode();
                            }
                        } else {
                            // A failed read ends the chain. codeSuffix keeps its current value, so
                            // the next submit resumes probing from it.
                            progressDialog.dismiss();
                            Toast.makeText(MainAffiliation.this,
                                    "Erreur: " + task.getException().getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * apply updates the in-memory preferences immediately, so the session reload right after can
     * see the new code before the disk write completes.
     */
    private void saveAffiliationCode(String code) {
        SharedPreferences prefs = getSharedPreferences("online_data", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("affiliationCode", code);
        editor.apply();
        AppUtils.loadPersonnelFromPrefs(this);
    }

    private void sendNotification(String code) {
        // document() with no path only builds a reference with a generated id and writes nothing.
        // Here that id serves as the document key and is also copied into the "id" field.
        String id = db.collection(Session.personnel.getPays())
                .document("Notification")
                .collection(auth.getCurrentUser().getUid())
                .document()
                .getId();

        Map<String, Object> notifData = new HashMap<>();
        notifData.put("id", id);
        notifData.put("title", "Programme affiliation");
        notifData.put("message", "Vous venez de rejoindre le programme affiliation vendora.\n"
                + "Utilisez votre code d'affiliation " + code + " pour affilier des clients. Merci.");
        notifData.put("read", false);
        notifData.put("uid", auth.getCurrentUser().getUid());
        notifData.put("date", Helpers.dates.getDate());
        notifData.put("heure", Helpers.dates.getTime());
        notifData.put("timestamp", FieldValue.serverTimestamp());

        // No completion listener is attached. The caller dismisses the dialog and finishes the
        // screen right after issuing this write, without waiting for it.
        db.collection(Session.personnel.getPays()).document("Notification")
                .collection(auth.getCurrentUser().getUid()).document(id).set(notifData);
    }

    /**
     * The three writes go in one batch, so either all are applied or none are. Because update
     * requires the user document to already exist, a missing user document fails the whole batch.
     */
    private void createAffiliation(final String code) {
        Map<String, Object> userAffiliationData = new HashMap<>();
        userAffiliationData.put("affiliationCode", code);
        userAffiliationData.put("payement_number", paymentNumber);

        WriteBatch batch = db.batch();

        // Mettre à jour le document utilisateur
        DocumentReference userRef = db.collection(Session.personnel.getPays())
                .document("Users").collection("Collection").document(auth.getCurrentUser().getUid());
        batch.update(userRef, userAffiliationData);

        // Créer la liaison dans UserAffiliation
        Map<String, Object> affiliationData = new HashMap<>();
        affiliationData.put("uid", auth.getCurrentUser().getUid());
        // Stored as "last first", for example "Kone Awa", in the same order that loadExistingData
        // splits back apart.
        affiliationData.put("nom", lastName + " " + firstName);
        affiliationData.put("affiliationCode", code);

        DocumentReference affiliationRef = db.collection(Session.personnel.getPays())
                .document("UserAffiliation").collection("Collection")
                .document(code);
        batch.set(affiliationRef, affiliationData);

        // Créer le document de compteur d'affiliations
        Map<String, Object> countData = new HashMap<>();
        countData.put("uid", auth.getCurrentUser().getUid());
        countData.put("total", 0);

        DocumentReference countRef = db.collection(Session.personnel.getPays())
                .document("UserAffiliationCount").collection("Collection")
                .document(auth.getCurrentUser().getUid());
        // set replaces any earlier counter document for this uid, so its total starts again at 0.
        batch.set(countRef, countData);

        batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // The code is saved to prefs and the session is reloaded before the
                    // notification is built and the screen finishes.
                    saveAffiliationCode(code);
                    sendNotification(code);
                    progressDialog.dismiss();
                    Toast.makeText(MainAffiliation.this, "Opération réussi...", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(MainAffiliation.this,
                            "Erreur: " + task.getException().getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
