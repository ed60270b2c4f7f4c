/*
 * Signs a user in with Firebase phone authentication, then sends them either to registration or to
 * the main menu. A tap on the connection text checks the number's length, looks up a UserPhone
 * document on the server to set isNewUser, confirms Google Play services and starts verification.
 * The shared callbacks then switch the screen to six single-digit code boxes, run a resend timer
 * and turn the typed or auto-read code into a credential. After sign-in, new numbers go to
 * LoginScreenInscription with the number kept in preferences, while known users get their
 * messaging token saved and their Users profile copied into preferences before MainMenu opens. The
 * country read from Session.personnel names the top Firestore collection and supplies the dial
 * prefix for every lookup and send.
 */
package com.ixvodor;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import common.helpers.Helpers;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import com.ixvodor.model.Personnel;
import com.ixvodor.util.AppUtils;
import com.ixvodor.util.Session;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the flow's state in fields that later asynchronous steps read: phoneNumber from the
 * connection tap, isNewUser from the lookup, and verificationId and resendToken from onCodeSent.
 */
public class LoginScreen extends AppCompatActivity {

    /**
     * country and phonePrefix are fixed in bindViews, while the digit fields are read again from
     * the boxes on each validate tap.
     */
    private String phoneNumber, digit1, digit2, digit3, digit4, digit5, digit6, verificationId, country, phonePrefix;
    private EditText phoneInput, codeInput1, codeInput2, codeInput3, codeInput4, codeInput5, codeInput6;
    private LinearLayout phoneLayout, codeLayout;
    private TextView connectionText, indexText, resendText;
    private CardView validateCard, resendCard;
    private FirebaseAuth auth;
    private FirebaseFirestore firestore;
    private ProgressBar progressBar;
    private PhoneAuthProvider.ForceResendingToken resendToken;
    private AlertDialog progressDialog;
    private ResendTimer resendTimer;
    /**
     * Boxed, so it stays null until checkPhoneRegistered's lookup succeeds; verification only
     * starts after that, and the sign-in success handlers unbox it.
     */
    private Boolean isNewUser;

    public static LoginScreen instance;

    /**
     * Shared by startSignIn and resendCode, so a first send and a resend reach the same handlers
     * and overwrite the same verificationId and resendToken.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onCodeSent(final String verId, PhoneAuthProvider.ForceResendingToken token) {
            super.onCodeSent(verId, token);
            // Kept for verifyCode, which pairs it with the entered code; each resend that reaches
            // onCodeSent replaces it with the newest id.
            verificationId = verId;
            resendToken = token;
            // Swaps the phone form for the code boxes and closes the dialog opened before the
            // send, whether it was the first send or a resend.
            phoneLayout.setVisibility(View.GONE);
            codeLayout.setVisibility(View.VISIBLE);
            progressDialog.dismiss();
            // A new timer is built on each send with 60000, 1000 and the resend views, and it
            // replaces the earlier reference.
            resendTimer = new ResendTimer(60000, 1000, resendText, resendCard);
            resendTimer.start();

            // setOnClickListener replaces any earlier listener, so setting it again on each
            // onCodeSent does not stack handlers.
            resendCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled at once so that a second tap cannot start another send before the
                    // new count ends.
                    resendCard.setEnabled(false);
                    progressDialog = Helpers.messages.createProgressDialog(LoginScreen.this,
                            "Envoi d'un nouveau code au " + phonePrefix + phoneNumber);
                    progressDialog.show();
                    // Passes the stored token, so Firebase treats this as a forced resend to the
                    // same number.
                    resendCode(phoneNumber, resendToken);
                }
            });

            validateCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The boxes are read again here, so digits edited after the watchers ran still
                    // count.
                    digit1 = codeInput1.getText().toString().trim();
                    digit2 = codeInput2.getText().toString().trim();
                    digit3 = codeInput3.getText().toString().trim();
                    digit4 = codeInput4.getText().toString().trim();
                    digit5 = codeInput5.getText().toString().trim();
                    digit6 = codeInput6.getText().toString().trim();
                    // All six boxes must be non-empty; if one is blank, a toast is shown and
                    // nothing is sent.
                    if (!TextUtils.isEmpty(digit1) && !TextUtils.isEmpty(digit2)
                            && !TextUtils.isEmpty(digit3) && !TextUtils.isEmpty(digit4)
                            && !TextUtils.isEmpty(digit5) && !TextUtils.isEmpty(digit6)) {
                        progressDialog = Helpers.messages.createProgressDialog(LoginScreen.this, "Lancement de la vérification...");
                        progressDialog.show();
                        // Joined in box order, so boxes holding 1, 2, 3, 4, 5, 6 give the code
                        // 123456.
                        String code = digit1 + digit2 + digit3 + digit4 + digit5 + digit6;
                        verifyCode(code);
                    } else {
                        Toast.makeText(getApplicationContext(), "Veuillez remplir tout les champs...", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        @Override
        public void onVerificationCompleted(PhoneAuthCredential credential) {
            // Closes the connection dialog before showing the auto-verify one, so no shown dialog
            // loses its reference.
            progressDialog.dismiss();
            progressDialog = Helpers.messages.createProgressDialog(LoginScreen.this, "Vérification automatique...");
            progressDialog.show();
            // When the SMS code can be read, it goes through verifyCode and the same path as a
            // typed code, which relies on verificationId from onCodeSent.
            final String code = credential.getSmsCode();
            if (code != null) {
                verifyCode(code);
            } else {
                // Otherwise the ready credential is used directly, with the same new-user and
                // profile branching as signInWithCredential.
                auth.signInWithCredential(credential)
                        .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                            @Override
                            public void onSuccess(AuthResult authResult) {
                                if (isNewUser) {
                                    goToInscription();
                                } else {
                                    if (authResult.getUser() != null) {
                                        // Token saving and profile loading run side by side; only
                                        // the profile load closes the dialog and leaves the
                                        // screen.
                                        saveFcmToken();
                                        loadUserProfile(authResult.getUser());
                                    } else {
                                        progressDialog.dismiss();
                                        Toast.makeText(LoginScreen.this,
                                                "Une erreur s'est produite, veuillez contactez l'administration...",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                progressDialog.dismiss();
                                Toast.makeText(getApplicationContext(), "Erreur: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            progressDialog.dismiss();
            // Re-enabled here so that a failed resend can be tried again.
            resendCard.setEnabled(true);
            // Malformed numbers and rate limits get their own messages; any other failure shows
            // the exception text.
            if (e instanceof FirebaseAuthInvalidCredentialsException) {
                Toast.makeText(getApplicationContext(), "Votre numéro n'est pas correct", Toast.LENGTH_LONG).show();
            } else if (e instanceof FirebaseTooManyRequestsException) {
                Toast.makeText(getApplicationContext(), "Trop de tentative. Réessayé plus tard...", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "Erreur: " + e, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_screen);

        // Must run before bindViews and the dial-code line below, which both read
        // Session.personnel.
        AppUtils.loadPersonnelFromPrefs(this);
        instance = this;

        bindViews();
        setupCodeInputs();
        indexText.setText(AppUtils.countryDialCode(Session.personnel.getPays()));
        indexText.setVisibility(View.VISIBLE);
        setupListeners();
    }

    /**
     * Besides finding the views, fixes country, phonePrefix and the Firebase clients for the
     * activity's lifetime; later lookups and sends all use these values.
     */
    private void bindViews() {
        indexText = findViewById(R.id.tv_index);
        phoneInput = findViewById(R.id.et_phone);
        connectionText = findViewById(R.id.tv_connection);
        progressBar = findViewById(R.id.progress_bar);
        resendText = findViewById(R.id.tv_renvoyer);
        resendCard = findViewById(R.id.cv_renvoyer);
        phoneLayout = findViewById(R.id.llay_connection);
        codeLayout = findViewById(R.id.linearLayoutCode);
        validateCard = findViewById(R.id.cv_valider);
        codeInput1 = findViewById(R.id.editext1);
        codeInput2 = findViewById(R.id.editext2);
        codeInput3 = findViewById(R.id.editext3);
        codeInput4 = findViewById(R.id.editext4);
        codeInput5 = findViewById(R.id.editext5);
        codeInput6 = findViewById(R.id.editext6);

        // The raw country value is both compared with Senegal for the length rule and used as the
        // Firestore root collection name.
        country = Session.personnel.getPays();
        phonePrefix = AppUtils.countryDialCode(Session.personnel.getPays());
        auth = FirebaseAuth.getInstance();
        firestore = FirebaseFirestore.getInstance();
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
    }

    private void setupListeners() {
        findViewById(R.id.iv_backButton22).setOnClickListener(v -> finish());

        connectionText.setOnClickListener(v -> {
            phoneNumber = phoneInput.getText().toString().trim();
            if (TextUtils.isEmpty(phoneNumber)) {
                Helpers.messages.showMessage(LoginScreen.this, Helpers.messages.getRootView(LoginScreen.this),
                        "Taper votre numéro de téléphone...");
                return;
            }

            // Only the length is checked, not whether every character is a digit. For example,
            // 771234567 passes when the country is Senegal (nine required) but fails for any other
            // country (eight required).
            boolean validFormat = country.equals("Senegal") ? phoneNumber.length() == 9 : phoneNumber.length() == 8;

            if (!validFormat) {
                String message = country.equals("Senegal") ?
                        "Le numéro doit ètre composé de 9 chiffres..." : "Le numéro doit ètre composé de 8 chiffres...";
                Toast.makeText(LoginScreen.this, message, Toast.LENGTH_SHORT).show();
                return;
            }

            // This dialog stays up during the lookup; checkPhoneRegistered either dismisses it or
            // replaces it.
            progressDialog = Helpers.messages.createProgressDialog(LoginScreen.this, "Lancement de la vérification...");
            progressDialog.show();
            checkPhoneRegistered();
        });
    }

    private void setupCodeInputs() {
        codeInput1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Each watcher stores its digit and moves focus on only when its box holds exactly
                // one character; clearing a box leaves focus where it is.
                if (s.length() == 1) {
                    digit1 = s.toString();
                    codeInput2.requestFocus();
                }
            }
        });
        codeInput2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1) {
                    digit2 = s.toString();
                    codeInput3.requestFocus();
                }
            }
        });
        codeInput3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1) {
                    digit3 = s.toString();
                    codeInput4.requestFocus();
                }
            }
        });
        codeInput4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1) {
                    digit4 = s.toString();
                    codeInput5.requestFocus();
                }
            }
        });
        codeInput5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1) {
                    digit5 = s.toString();
                    codeInput6.requestFocus();
                }
            }
        });
        codeInput6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1) {
                    digit6 = s.toString();
                    // The last box gives up focus instead of passing it on.
                    codeInput6.clearFocus();
                }
            }
        });
    }

    private void startSignIn() {
        // Sends an SMS to the full international number with a 60-second timeout bound to this
        // activity; every outcome arrives in callbacks.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phonePrefix + phoneNumber, 60, TimeUnit.SECONDS, this, callbacks);
    }

    private void signInWithCredential(PhoneAuthCredential credential) {
        // Reached only through verifyCode, for both typed codes and auto-read codes.
        auth.signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        // Any failed sign-in, a wrong code included, ends in the incorrect-code
                        // toast followed by Firebase's message.
                        if (task.isSuccessful()) {
                            if (isNewUser) {
                                goToInscription();
                            } else {
                                if (task.getResult().getUser() != null) {
                                    saveFcmToken();
                                    loadUserProfile(task.getResult().getUser());
                                } else {
                                    progressDialog.dismiss();
                                    Toast.makeText(LoginScreen.this,
                                            "Une erreur s'est produite, veuillez contactez l'administration...",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(),
                                    "Le code de vérification est incorecte....\n" + task.getException().getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    private void verifyCode(String input) {
        // verificationId comes from the latest onCodeSent; input is either the six joined digits
        // or the auto-read SMS code.
        signInWithCredential(PhoneAuthProvider.getCredential(verificationId, input));
    }

    private void resendCode(String number, PhoneAuthProvider.ForceResendingToken token) {
        // Takes the same arguments as startSignIn plus the force-resend token; number is the entry
        // without the prefix, which is added here.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phonePrefix + number, 60, TimeUnit.SECONDS, this, callbacks, token);
    }

    private void checkPhoneRegistered() {
        // Reads country/UserPhone/Collection/<prefix+number>. Source.SERVER skips the local cache,
        // so an offline device lands in the failure listener.
        firestore.collection(country).document("UserPhone").collection("Collection")
                .document(phonePrefix + phoneNumber).get(Source.SERVER)
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        // A number without a UserPhone document has not registered yet
                        isNewUser = !documentSnapshot.exists();
                        // Checked only after the lookup succeeds. SUCCESS starts sign-in, and
                        // SERVICE_VERSION_UPDATE_REQUIRED opens the store with an explanation;
                        // other status values take neither branch.
                        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
                        if (status == ConnectionResult.SUCCESS) {
                            progressDialog.dismiss();
                            progressDialog = Helpers.messages.createProgressDialog(LoginScreen.this, "Connexion en cours...");
                            progressDialog.show();
                            startSignIn();
                        } else if (status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                            openPlayServicesStore();
                            progressDialog.dismiss();
                            Helpers.messages.showMessageAt(getApplicationContext(), Helpers.messages.getRootView(LoginScreen.this),
                                    "Veuillez mettre d'abord à jour Google Play Services");
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(),
                        "Vérifier votre connexion internet puis réésayer...",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void openPlayServicesStore() {
        // Tries the Play Store app's market scheme first, then falls back to the web page when no
        // activity handles that scheme.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.google.android.gms")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
        }
    }

    private void saveSessionAndOpenMenu(Personnel personnel) {
        // Uses the same online_data file that goToInscription writes.
        SharedPreferences data = getSharedPreferences("online_data", MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();

        editor.putString("nom", personnel.getNom());
        editor.putString("phone", personnel.getPhone());
        editor.putString("pays", personnel.getPays());
        editor.putString("role", personnel.getRole());
        editor.putString("autoLogin", personnel.getRole());

        // Recruiter and payout keys are written only for the Commercial role; for other roles
        // those keys keep whatever values they already held.
        if (personnel.getRole().equals("Commercial")) {
            editor.putString("nomRecruteur", personnel.getNomRecruteur());
            editor.putString("uidRecruteur", personnel.getUidRecruteur());
            editor.putString("phoneRecruteur", personnel.getPhoneRecruteur());
            editor.putString("identifiantRecruteur", personnel.getIdentifiantRecruteur());
            editor.putString("payement_number", personnel.getPayement_number());
        }

        // Affiliation keys are written only when the profile has them, and a non-null affilieur
        // gates three keys together.
        if (personnel.getAffiliationCode() != null) {
            editor.putString("affiliationCode", personnel.getAffiliationCode());
        }
        if (personnel.getAffilieur() != null) {
            editor.putString("affilieur", personnel.getAffilieur());
            editor.putString("affilieurCode", personnel.getAffilieurCode());
            editor.putString("affilieurUid", personnel.getAffilieurUid());
        }

        // apply commits in the background, so the menu can open without waiting on disk.
        editor.apply();

        Intent intent = new Intent(getApplicationContext(), MainMenu.class);
        progressDialog.dismiss();
        startActivity(intent);
        // Finishing here keeps Back from MainMenu from returning to the login screen.
        finish();
    }

    /**
     * Reads country/Users/Collection/<id from firebaseUser.getUid()> and, if the document exists, maps
     * it to Personnel and saves the session.
     */
    private void loadUserProfile(FirebaseUser firebaseUser) {
        // Uses the default source, unlike the server-only phone lookup, so a cached copy can
        // satisfy this read when the server is unreachable.
        firestore.collection(country).document("Users").collection("Collection")
                .document(firebaseUser.getUid()).get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult().exists()) {
                                // Closes the country screen if its static handle is still set, so
                                // it is not left behind MainMenu.
                                if (PaysScreen.instance != null) {
                                    PaysScreen.instance.finish();
                                }
                                // toObject fills Personnel from the document's fields, matched by
                                // property name.
                                Personnel personnel = task.getResult().toObject(Personnel.class);
                                saveSessionAndOpenMenu(personnel);
                            } else {
                                progressDialog.dismiss();
                                Toast.makeText(LoginScreen.this,
                                        "Cet utilisateur n'existe pas...",
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            progressDialog.dismiss();
                            Toast.makeText(LoginScreen.this,
                                    "Erreur: " + task.getException().getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Fetches the instance ID token and writes it under the signed-in user's uid. A failed fetch
     * is dropped without a message, and the result of the write is not observed.
     */
    private void saveFcmToken() {
        FirebaseInstanceId.getInstance()
                .getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (task.isSuccessful()) {
                    String token = task.getResult().getToken();
                    Map<String, Object> data = new HashMap<>();
                    data.put("token", token);
                    // The document under country/Token/Collection is keyed by auth.getCurrentUser().getUid() and
                    // holds the single key "token".
                    firestore.collection(country).document("Token").collection("Collection")
                            .document(auth.getCurrentUser().getUid()).set(data);
                }
            }
        });
    }

    /**
     * Marks registration as pending and stores the full number, prefix plus entry, for the
     * registration screen, then opens it and closes this one.
     */
    private void goToInscription() {
        SharedPreferences data = getSharedPreferences("online_data", MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        editor.putBoolean("inscription", true);
        editor.putString("inscriptionPhone", phonePrefix + phoneNumber);
        editor.apply();

        Intent intent = new Intent(getApplicationContext(), LoginScreenInscription.class);
        progressDialog.dismiss();
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Clears the static handle only if a newer LoginScreen has not already replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
