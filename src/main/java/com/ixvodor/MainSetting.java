/*
 * Shows the signed-in distributor's name, payment number, identifier and origin, and saves edits
 * to the name or the payment number one at a time. Each save sends a single-field Firestore update
 * to the user's document and, only when that succeeds, copies the value into Session.personnel and
 * the "online_user" preferences. The xcode button refreshes the Firebase ID token and, if the
 * "commercial" claim is true, stores the "code" claim in the same preferences. onCreate must load
 * Session.personnel and bind views before any of these run, because each of them reads both.
 */
package com.ixvodor;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import com.ixvodor.util.AppUtils;
import com.ixvodor.util.Session;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.HashMap;
import java.util.Map;
import common.helpers.Helpers;

/**
 * Settings screen: edits the "nom" and "payement" fields of the document auth.getCurrentUser().getUid() under the
 * collection named by Session.personnel.getPays(), then "Distributeur", then "List". It also shows
 * the commercial code.
 */
public class MainSetting extends AppCompatActivity {

    private ProgressBar progressBar;
    private EditText nameInput;
    private EditText paymentInput;
    private TextView codeView;
    private TextView originView;
    /**
     * Shared by the save methods and the commercial check; each action replaces it with a new
     * dialog, and each success or failure path dismisses it.
     */
    private AlertDialog loadingDialog;
    private FirebaseAuth auth;
    private FirebaseFirestore database;
    /**
     * Captured once in initViews; activateCommercial uses this value, while the save and load
     * methods call auth.getCurrentUser() again.
     */
    private FirebaseUser currentUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_setting);
        // Must run first: showUserInfo and loadPayment read Session.personnel, and loadPayment
        // builds its document path from getPays().
        AppUtils.loadPersonnelFromPrefs(this);
        // Binds the views and sets database and auth before showUserInfo and loadPayment use them.
        initViews();
        showUserInfo();
        loadPayment();
        setupListeners();
    }

    /**
     * Saves only the payment field; the name field is left to saveName.
     */
    private void savePayment() {
        final String payment = paymentInput.getText().toString().trim();

        // The input is trimmed first, so an entry of only spaces such as "   " becomes "" and
        // shows the prompt instead of writing.
        if (TextUtils.isEmpty(payment)) {
            Toast.makeText(getApplicationContext(), "Veuillez renseigner votre num\u00e9ro de paiement...", Toast.LENGTH_SHORT).show();
        } else {
            loadingDialog = Helpers.messages.createProgressDialog(this, "Enr\u00e9gistrement en cours...");
            loadingDialog.show();

            Map<String, Object> data = new HashMap<>();
            data.put("payement", payment);

            // Firestore update changes only the "payement" field and keeps the document's other
            // fields, such as "nom", as they are.
            database.collection(Session.personnel.getPays())
                    .document("Distributeur")
                    .collection("List")
                    .document(auth.getCurrentUser().getUid())
                    .update(data)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            // The local prefs change only after the remote write succeeds. The
                            // name comes from Session.personnel because only the payment was
                            // edited.
                            // The session keeps the new payment for the next save.
                            Session.personnel.setPayement_number(payment);
                            saveUserInfo(Session.personnel.getNom(), payment);
                            loadingDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "Enr\u00e9gistrement termin\u00e9e...", Toast.LENGTH_SHORT).show();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            // On failure neither Session.personnel nor the stored preferences
                            // change, so the next screen load still shows the old value.
                            loadingDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "Erreur: " + exception.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Mirrors savePayment for the "nom" field, with the same empty check, dialog and success or
     * failure handling.
     */
    private void saveName() {
        final String name = nameInput.getText().toString().trim();

        if (TextUtils.isEmpty(name)) {
            Toast.makeText(getApplicationContext(), "Veuillez renseigner votre nom d'utilisateur...", Toast.LENGTH_SHORT).show();
        } else {
            loadingDialog = Helpers.messages.createProgressDialog(this, "Enr\u00e9gistrement en cours...");
            loadingDialog.show();

            Map<String, Object> data = new HashMap<>();
            data.put("nom", name);

            // Same document path as savePayment and loadPayment, built from the country in
            // Session.personnel and the current user's uid.
            database.collection(Session.personnel.getPays())
                    .document("Distributeur")
                    .collection("List")
                    .document(auth.getCurrentUser().getUid())
                    .update(data)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            // The payment comes from Session.personnel, not from paymentInput, so
                            // an unsaved edit in that field is not cached here.
                            // The session keeps the new name for the next save.
                            Session.personnel.setNom(name);
                            saveUserInfo(name, Session.personnel.getPayement_number());
                            loadingDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "Enr\u00e9gistrement termin\u00e9e...", Toast.LENGTH_SHORT).show();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            loadingDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "Erreur: " + exception.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Expects loadingDialog to be showing already (the xcode click shows it); every branch below
     * dismisses it.
     */
    private void activateCommercial() {
        // Forces a token refresh so the "commercial" and "code" claims are up to date
        currentUser.getIdToken(true)
                .addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                    @Override
                    public void onSuccess(GetTokenResult result) {
                        try {
                            // Both casts are inside the try, so a claim of another type throws
                            // ClassCastException and ends in the "Erreur..." toast instead of a
                            // crash.
                            Boolean isCommercial = (Boolean) result.getClaims().get("commercial");
                            String code = (String) result.getClaims().get("code");

                            // A missing claim (null) and false are treated alike: nothing is
                            // stored and only a refresh notice is shown.
                            if (isCommercial == null || !isCommercial) {
                                loadingDialog.dismiss();
                                Toast.makeText(getApplicationContext(), "Actualisation...", Toast.LENGTH_LONG).show();
                                return;
                            }

                            // Stores commercial=true and the code before the toast, so the flag is
                            // set even if the code claim is null.
                            saveCommercialCode(code);

                            Toast.makeText(getApplicationContext(), "Votre code commercial est le " + code, Toast.LENGTH_LONG).show();
                            loadingDialog.dismiss();
                        } catch (Exception e) {
                            loadingDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "Erreur..." + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        loadingDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Erreur: " + exception.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Fills paymentInput from the remote document, with three outcomes: the stored value, an empty
     * editable field, or a disabled error state.
     */
    private void loadPayment() {
        database.collection(Session.personnel.getPays())
                .document("Distributeur")
                .collection("List")
                .document(auth.getCurrentUser().getUid())
                .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult().exists()) {
                                // getString gives null when the field is absent, which falls
                                // through to the empty-field case below.
                                String payment = task.getResult().getString("payement");
                                if (payment != null) {
                                    progressBar.setVisibility(View.GONE);
                                    paymentInput.setVisibility(View.VISIBLE);
                                    paymentInput.setText(payment);
                                    return;
                                }
                            }
                            // Reached when the document does not exist or has no "payement" value;
                            // the field stays empty but editable.
                            progressBar.setVisibility(View.GONE);
                            paymentInput.setVisibility(View.VISIBLE);
                        } else {
                            progressBar.setVisibility(View.GONE);
                            // On a failed read the field is hidden and disabled, so savePayment
                            // cannot be reached with a value that was never loaded.
                            paymentInput.setVisibility(View.GONE);
                            paymentInput.setText("Erreur...");
                            paymentInput.setEnabled(false);
                            Toast.makeText(getApplicationContext(), "Erreur: " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void initViews() {
        nameInput = (EditText) findViewById(R.id.et_nom);
        paymentInput = (EditText) findViewById(R.id.et_payement);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        codeView = (TextView) findViewById(R.id.tv_code);
        originView = (TextView) findViewById(R.id.tv_origin);

        database = FirebaseFirestore.getInstance();
        auth = FirebaseAuth.getInstance();
        // Read at creation; if no user is signed in this is null.
        currentUser = auth.getCurrentUser();
    }

    private void saveCommercialCode(String code) {
        // Same "online_user" file and mode as saveUserInfo; apply writes in the background without
        // blocking.
        SharedPreferences.Editor editor = getSharedPreferences("online_user", MODE_PRIVATE).edit();
        editor.putBoolean("commercial", true);
        editor.putString("Xcode", code);
        editor.apply();
    }

    /**
     * Writes both keys every time, so each save passes the unchanged value from Session.personnel
     * for the other one.
     */
    private void saveUserInfo(String name, String payment) {
        SharedPreferences.Editor editor = getSharedPreferences("online_user", MODE_PRIVATE).edit();
        editor.putString("nom", name);
        editor.putString("payement", payment);
        editor.apply();
    }

    private void showUserInfo() {
        nameInput.setText(Session.personnel.getNom());
        codeView.setText(Session.personnel.getIdentifiant());
        // Falls back to the country when no origin is set, e.g. origin null and pays "Togo" shows
        // "Togo".
        originView.setText(Session.personnel.getOrigin() != null ? Session.personnel.getOrigin() : Session.personnel.getPays());
    }

    private void setupListeners() {
        findViewById(R.id.iv_backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.iv_nom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveName();
            }
        });

        findViewById(R.id.iv_payement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePayment();
            }
        });

        findViewById(R.id.iv_origin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        findViewById(R.id.iv_xcode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown here, before activateCommercial starts, because that method
                // only dismisses it.
                loadingDialog = Helpers.messages.createProgressDialog(MainSetting.this, "Chargement en cours...");
                loadingDialog.show();
                activateCommercial();
            }
        });
    }
}
