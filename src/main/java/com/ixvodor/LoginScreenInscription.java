/*
 * Collects the sign-up form (name, city, district, account type and, when no number was stored
 * earlier, the phone) and writes the new account to Firestore under the session's country. Clients
 * pass through an affiliate dialog whose optional code is looked up first. Commercial accounts
 * must give a recruiter code, profession and payment number, and the recruiter document is read
 * first. A typed phone is checked against the UserPhone index on the server before any write. Each
 * save batches the phone index with the user document, then stores the session in preferences,
 * closes earlier screens and opens MainMenu.
 */
package com.ixvodor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import common.helpers.Helpers;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import com.ixvodor.util.AppUtils;
import com.ixvodor.util.Session;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Source;
import com.google.firebase.firestore.Transaction;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;
import java.util.Map;

public class LoginScreenInscription extends AppCompatActivity {

    // Set when no phone number was stored before sign-up, so it has to be typed on this screen
    boolean phoneRequired = false;



    private EditText nameInput,firstNameInput;
    private RadioButton clientRadio,commercialRadio;

    private String name,firstName;
    /**
     * The top-level Firestore collection that roots every path read or written here; initViews
     * fills it from the session.
     */
    String country;

    private EditText cityInput,districtInput,recruiterCodeInput,professionInput,paymentNumberInput,phoneInput;
    private SharedPreferences prefs;
    /**
     * These are package-visible because the affiliate dialog listeners read and write them. phone
     * comes either from preferences or from the phone field.
     */
    String affiliateCode,phone;
    /**
     * These hold values taken from the form and from the recruiter or affiliate lookups, kept
     * between the async steps that fill them and the save that writes them.
     */
    private String recruiterName,recruiterCode,affiliateName,city,district,profession,paymentNumber,recruiterUid,affiliateUid,recruiterPhone;
    /**
     * Shared by every async step. Each step either dismisses it on failure or replaces it with a
     * new one before the next request, so the dialog shown last is the one that
     * saveSessionAndOpenMenu dismisses.
     */
    AlertDialog progressDialog;

    private FirebaseAuth auth;

    FirebaseFirestore firestore;



    /**
     * Looks up the affiliate code as a document id under UserAffiliation. Callers reach it only
     * with a non-empty affiliateCode and with progressDialog showing.
     */
    final void verifyAffiliateCode(){
        firestore.collection(country)
                .document("UserAffiliation")
                .collection("Collection")
                .document(affiliateCode)
                .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if(task.isSuccessful()){
                    if(task.getResult().exists()){



                        // The caller's dialog is swapped for a new one, and that new one is what
                        // the save flow later dismisses.
                        progressDialog.dismiss();
                        progressDialog = Helpers.messages.createProgressDialog(LoginScreenInscription.this,"Connexion en cours...");
                        progressDialog.show();

                        // affiliateUid has to be set before incrementAffiliationCount, which keys
                        // its counter document by it. The name and uid are also copied into the
                        // user record and the preferences.
                        affiliateName = task.getResult().getString("nom");
                        affiliateUid = task.getResult().getString("uid");
                        // The token write and the counter transaction start without being awaited;
                        // only the user save leads on to the menu.
                        saveFcmToken();
                        incrementAffiliationCount();
                        saveClientUser();

                    }else {
                        progressDialog.dismiss();
                        Toast.makeText(LoginScreenInscription.this, "Votre code affiliation est invalide...", Toast.LENGTH_SHORT).show();
                    }
                }else {
                    progressDialog.dismiss();
                    Toast.makeText(LoginScreenInscription.this, "Erreur: " +task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The commercial-only fields are hidden while the client option is checked and shown in every
     * other case.
     */
    private void updateCommercialVisibility() {
        if (clientRadio.isChecked()) {
            findViewById(R.id.llay_commercial).setVisibility(View.GONE);
        } else {
            findViewById(R.id.llay_commercial).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Reads the recruiter document keyed by the typed code. It is reached only after the phone
     * check, with progressDialog showing.
     */
    private void verifyRecruiterCode() {
        firestore.collection(country)
                .document("Recruteur")
                .collection("Identifiant")
                .document(recruiterCode)
                .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    if (task.getResult().exists()) {
                        recruiterName = task.getResult().getString("nom");
                        // The typed code is replaced by the document's own identifiant field, and
                        // that value is what gets stored for the account and the session.
                        recruiterCode = task.getResult().getString("identifiant");
                        recruiterUid = task.getResult().getString("uid");
                        recruiterPhone = task.getResult().getString("phone");
                        // A recruiter document without a uid counts as not yet active, so sign-up
                        // stops here and no token or account is written.
                        if (recruiterUid != null) {
                            saveFcmToken();
                            saveCommercialUser();
                        }else {
                            progressDialog.dismiss();
                            Toast.makeText(LoginScreenInscription.this, "Ce code recruteur n'est pas encore valide...", Toast.LENGTH_SHORT).show();

                        }
                    }else {
                        progressDialog.dismiss();
                        Helpers.messages.showMessage(LoginScreenInscription.this, Helpers.messages.getRootView(LoginScreenInscription.this), "Code recruteur incorrect....");
                    }
                }else {
                    progressDialog.dismiss();
                    Helpers.messages.showMessage(LoginScreenInscription.this, Helpers.messages.getRootView(LoginScreenInscription.this), "Erreur: " + task.getException().getMessage());
                }
            }
        });
    }

    /**
     * Validates the form in a fixed order and reports only the first problem. For example, a form
     * missing both name and city only asks for the name.
     */
    private void submitInscription() {
        name = nameInput.getText().toString().trim();
        firstName = firstNameInput.getText().toString().trim();
        city = cityInput.getText().toString().trim();
        district = districtInput.getText().toString().trim();
        // Without phoneRequired, the number stays the one loaded from preferences and the phone
        // field is ignored.
        if(phoneRequired) {
            phone = phoneInput.getText().toString().trim();
        }

        if (TextUtils.isEmpty(name)) {
            Helpers.messages.showMessage(LoginScreenInscription.this, Helpers.messages.getRootView(LoginScreenInscription.this), "Entrer votre nom...");
        } else if (TextUtils.isEmpty(firstName)) {
            Helpers.messages.showMessage(LoginScreenInscription.this, Helpers.messages.getRootView(LoginScreenInscription.this), "Entrer votre prénom...");
        } else if(TextUtils.isEmpty(city)) {
            Helpers.messages.showMessage(LoginScreenInscription.this, Helpers.messages.getRootView(LoginScreenInscription.this), "Entrer votre ville...");
        } else if(TextUtils.isEmpty(district)) {
            Helpers.messages.showMessage(LoginScreenInscription.this, Helpers.messages.getRootView(LoginScreenInscription.this), "Entrer votre quartier...");
        } else if(TextUtils.isEmpty(phone)) {
            Helpers.messages.showMessage(LoginScreenInscription.this, Helpers.messages.getRootView(LoginScreenInscription.this), "Entrer votre numéro de téléphone...");
        } else if(!clientRadio.isChecked() && !commercialRadio.isChecked()) {
            Helpers.messages.showMessage(LoginScreenInscription.this, Helpers.messages.getRootView(LoginScreenInscription.this), "Selectionner le type de compte...");
        } else {
            // A typed number with no '+' in it gets the country's dial code in front, so the phone
            // index key includes the prefix. A number containing '+' anywhere is kept as typed.
            if(phoneRequired){
                if(!phone.contains("+")){
                    phone = AppUtils.countryDialCode(country) + phone;
                }
            }
            // Only the commercial option needs recruiter details. A client goes on to the
            // affiliate dialog, which does its own phone check.
            if(!commercialRadio.isChecked()){
                showAffiliateDialog();
            }else {
                recruiterCode = recruiterCodeInput.getText().toString().trim();
                profession = professionInput.getText().toString().trim();
                paymentNumber = paymentNumberInput.getText().toString().trim();
                if (TextUtils.isEmpty(recruiterCode)) {
                    Helpers.messages.showMessage(LoginScreenInscription.this, Helpers.messages.getRootView(LoginScreenInscription.this), "Veuillez renseigner le code de votre recruteur");
                }else if (TextUtils.isEmpty(profession)) {
                    Helpers.messages.showMessage(LoginScreenInscription.this, Helpers.messages.getRootView(LoginScreenInscription.this), "Veuillez renseigner votre profession");
                } else if(TextUtils.isEmpty(paymentNumber)) {
                    Helpers.messages.showMessage(LoginScreenInscription.this, Helpers.messages.getRootView(LoginScreenInscription.this), "Veuillez renseigner votre numéro de paiement");
                } else {
                    if(phoneRequired){
                        // The length check runs after the prefix was added. For example, a
                        // 4-character dial code plus 10 typed digits gives 14 characters, which is
                        // rejected and clears phone.
                        if(phone.length() > 13){
                            Helpers.messages.showMessage(LoginScreenInscription.this, Helpers.messages.getRootView(LoginScreenInscription.this), "Taper votre numéro sans l'indicatif de votre pays...");
                            phone = null;
                        }else {

                            progressDialog = Helpers.messages.createProgressDialog(LoginScreenInscription.this,"Connexion en cours...");
                            progressDialog.show();

                            // The typed number must not belong to an existing account
                            firestore.collection(country)
                                    .document("UserPhone")
                                    .collection("Collection")
                                    .document(phone)
                                    .get(Source.SERVER).addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                    if(task.isSuccessful()){
                                        // An existing document means another account owns this
                                        // number, so the recruiter is not read.
                                        if(task.getResult().exists()){
                                            progressDialog.dismiss();
                                            Toast.makeText(LoginScreenInscription.this, phone + " est déja utilisé...", Toast.LENGTH_SHORT).show();
                                        }else {
                                            progressDialog.dismiss();
                                            // The dialog is replaced before verifyRecruiterCode so
                                            // that the field points at the one its callbacks will
                                            // dismiss.
                                            progressDialog = Helpers.messages.createProgressDialog(LoginScreenInscription.this,"Connexion en cours...");
                                            progressDialog.show();
                                            verifyRecruiterCode();
                                        }
                                    }else {
                                        progressDialog.dismiss();
                                        Toast.makeText(LoginScreenInscription.this, "Erreur: " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                        }
                    }else{

                            // When the phone came from preferences it is not checked again here,
                            // and the recruiter lookup starts directly.
                            progressDialog = Helpers.messages.createProgressDialog(LoginScreenInscription.this,"Connexion en cours...");
                            progressDialog.show();
                        verifyRecruiterCode();
                    }


                }

            }
        }
    }

    /**
     * Clears the pending sign-up flag and the stored phone, signs the Firebase user out and goes
     * back to MainMenu. apply queues the preference write without blocking.
     */
    private void cancelInscription(){
        SharedPreferences.Editor editor = getSharedPreferences("online_data",MODE_PRIVATE).edit();
        editor.putBoolean("inscription",false);
        editor.putString("inscriptionPhone",null);
        editor.apply();
        auth.signOut();
        startActivity(new Intent(getApplicationContext(),MainMenu.class));
        finish();
    }

    /**
     * Writes the phone index and the user document in one batch, so that either both are stored or
     * neither is. The phone document id is the prefixed number that the duplicate checks read.
     */
    private void saveCommercialUser(){
        final WriteBatch batch = firestore.batch();

        Map<String,Object> phoneMap = new HashMap<>();
        phoneMap.put("phone", phone);
        // auth.getCurrentUser() is relied on to be non-null; initViews cancels the sign-up when no
        // user is signed in.
        phoneMap.put("uid", auth.getCurrentUser().getUid());

        final DocumentReference phoneRef = firestore.collection(country)
                .document("UserPhone")
                .collection("Collection")
                .document(phone);
        batch.set(phoneRef, phoneMap);

        Map<String,Object> infoMap = new HashMap<>();
        infoMap.put("uid",auth.getCurrentUser().getUid());
        infoMap.put("nom",name+" "+firstName);
        infoMap.put("phone",phone);
        infoMap.put("pays",country);
        infoMap.put("profession",profession);
        infoMap.put("ville",city);
        infoMap.put("quartier",district);
        // New accounts start with a commission of 0.
        infoMap.put("commission",0);
        // This method is reached from verifyRecruiterCode, which submitInscription starts only
        // with the commercial option checked.
        if(commercialRadio.isChecked()){
            infoMap.put("role","Commercial");
            infoMap.put("commercial",true);
            infoMap.put("nomRecruteur",recruiterName);
            infoMap.put("identifiantRecruteur",recruiterCode);
            infoMap.put("payement_number",paymentNumber);
            infoMap.put("uidRecruteur",recruiterUid);
            infoMap.put("phoneRecruteur",recruiterPhone);
        }else {
            infoMap.put("role","Users");
        }
        // The mail is stored only when the Firebase user has an email.
        if(auth.getCurrentUser().getEmail() != null) {
            infoMap.put("mail",auth.getCurrentUser().getEmail());
        }
        // The user document is keyed by the Firebase uid, so set replaces any earlier document for
        // the same account.
        final DocumentReference infoRef = firestore.collection(country)
                .document("Users")
                .collection("Collection")
                .document(auth.getCurrentUser().getUid());
        batch.set(infoRef, infoMap);

        batch.commit()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        saveSessionAndOpenMenu();
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // On failure the progress dialog closes and the form stays open, so the user can
                // submit again.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Une erreur s'est produite...\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uses the same two-document batch as saveCommercialUser, for client accounts. Affiliate
     * fields are added only for a non-empty code, and verifyAffiliateCode sets their values before
     * calling here.
     */
    final void saveClientUser(){
        final WriteBatch batch = firestore.batch();

        Map<String,Object> phoneMap = new HashMap<>();
        phoneMap.put("phone", phone);
        phoneMap.put("uid", auth.getCurrentUser().getUid());

        final DocumentReference phoneRef = firestore.collection(country)
                .document("UserPhone")
                .collection("Collection")
                .document(phone);
        batch.set(phoneRef, phoneMap);

        Map<String,Object> infoMap = new HashMap<>();
        infoMap.put("uid",auth.getCurrentUser().getUid());
        infoMap.put("nom",name+" "+firstName);
        infoMap.put("phone",phone);
        infoMap.put("pays",country);
        infoMap.put("commission",0);
        infoMap.put("ville",city);
        infoMap.put("quartier",district);
        infoMap.put("role","Users");
        // autoLogin holds the role, the same value that saveSessionAndOpenMenu stores under
        // autoLogin in preferences.
        infoMap.put("autoLogin","Users");
        if(affiliateCode != null && !affiliateCode.equals("")) {
            infoMap.put("affilieur", affiliateName);
            infoMap.put("affilieurCode", affiliateCode);
            infoMap.put("affilieurUid", affiliateUid);
        }
        if(auth.getCurrentUser().getEmail() != null) {
            infoMap.put("mail",auth.getCurrentUser().getEmail());
        }
        final DocumentReference infoRef = firestore.collection(country)
                .document("Users")
                .collection("Collection")
                .document(auth.getCurrentUser().getUid());
        batch.set(infoRef, infoMap);

        batch.commit()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Earlier sign-in screens are closed through their static instances before
                        // the menu opens.
                        if(PaysScreen.instance != null){
                            PaysScreen.instance.finish();
                        }
                        if(LoginScreen.instance != null){
                            LoginScreen.instance.finish();
                        }
                        saveSessionAndOpenMenu();
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Une erreur s'est produite...\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads the phone saved earlier under inscriptionPhone. If there is none, the phone row is
     * shown and phoneRequired makes the rest of the flow read and check a typed number.
     */
    private void loadPendingPhone(){
        try {
            prefs = getSharedPreferences("online_data",MODE_PRIVATE);
        }catch (Exception ignored){}
        phone = prefs.getString("inscriptionPhone",null);
        if(phone == null){
            phoneRequired = true;
            findViewById(R.id.llay_phone).setVisibility(View.VISIBLE);
        }
    }

    // Adds one to the number of sign-ups credited to the affiliate
    private void incrementAffiliationCount(){
        // The counter document is keyed by the affiliate's uid, not by the code.
        final DocumentReference refCount = firestore.collection(country)
                .document("UserAffiliationCount")
                .collection("Collection")
                .document(affiliateUid);
        // The read and the update run in one transaction, which Firestore retries on contention.
        // Two sign-ups that credit the same affiliate at the same moment therefore add one each.
        firestore.runTransaction(new Transaction.Function<Object>() {
            @Override
            public Object apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                DocumentSnapshot snapshot = transaction.get(refCount);
                long count = snapshot.getLong("total");
                count++;
                transaction.update(refCount,"total",count);
                return null;
            }
        });
    }



    /**
     * Binds the form views, takes the country from the session that onCreate loaded and gets the
     * Firebase instances. With no signed-in user, the sign-up is cancelled at once.
     */
    private void initViews() {
        nameInput = findViewById(R.id.et_nom);
        firstNameInput = findViewById(R.id.et_prenom);
        clientRadio = findViewById(R.id.cb_client);
        commercialRadio = findViewById(R.id.cb_commercial);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        cityInput=(EditText) findViewById(R.id.et_ville);
        districtInput=(EditText) findViewById(R.id.et_quartier);
        professionInput=(EditText) findViewById(R.id.et_profession);
        recruiterCodeInput=(EditText) findViewById(R.id.et_code);
        paymentNumberInput=(EditText) findViewById(R.id.et_payement);
        phoneInput=(EditText) findViewById(R.id.et_phone);

        country = Session.personnel.getPays();

        auth = FirebaseAuth.getInstance();
        firestore = FirebaseFirestore.getInstance();
        if(auth.getCurrentUser() == null){
            cancelInscription();
        }
    }

    /**
     * Builds the client affiliate dialog. Its confirm view gets an AffiliateDialogClickListener,
     * which carries the flow on, and tapping outside does not close it.
     */
    private void showAffiliateDialog() {
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_affiliate_inscription, null);
        dialogBuilder.setView(dialogView);
        androidx.appcompat.app.AlertDialog alertDialog = dialogBuilder.create();

        EditText codeInput = dialogView.findViewById(R.id.et_code);

        dialogView.findViewById(R.id.tv_connection)
                .setOnClickListener(new AffiliateDialogClickListener(this,alertDialog, codeInput));
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Stores the new account in preferences, clears the pending sign-up keys in a second edit and
     * opens MainMenu. Recruiter keys are written only for commercial accounts, and affiliate keys
     * only when a code was used.
     */
    private void saveSessionAndOpenMenu() {
        SharedPreferences.Editor editor = getSharedPreferences("online_data",MODE_PRIVATE).edit();
        editor.putString("nom",name+" "+firstName);
        editor.putString("phone",phone);
        editor.putString("pays",country);
        String role = "";
        if(commercialRadio.isChecked()){
            editor.putString("nomRecruteur",recruiterName);
            editor.putString("identifiantRecruteur",recruiterCode);
            editor.putString("uidRecruteur",recruiterUid);
            editor.putString("phoneRecruteur",recruiterPhone);
            editor.putString("payement_number",paymentNumber);
            role = "Commercial";
        }else {
            role = "Users";
        }
        editor.putString("autoLogin",role);
        editor.putString("role",role);
        if(affiliateCode != null && !affiliateCode.equals("")) {
            editor.putString("affilieur", affiliateName);
            editor.putString("affilieurCode", affiliateCode);
            editor.putString("affilieurUid", affiliateUid);
        }
        editor.apply();

        // PaysScreen and MainMenu are finished through their static instances before a fresh
        // MainMenu is started.
        if(PaysScreen.instance != null){
            PaysScreen.instance.finish();
        }
        if(MainMenu.instance != null){
            MainMenu.instance.finish();
        }

        SharedPreferences.Editor editor2 = getSharedPreferences("online_data",MODE_PRIVATE).edit();
        editor2.putBoolean("inscription",false);
        editor2.putString("inscriptionPhone",null);
        editor2.apply();

        // Closes the dialog shown by the step that led to this successful save.
        progressDialog.dismiss();
        startActivity(new Intent(getApplicationContext(),MainMenu.class));
        finish();
    }

    /**
     * Fetches the instance token and stores it under Token, keyed by the user's uid. Callers do
     * not wait for it, and a failed fetch writes nothing.
     */
    final void saveFcmToken(){
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (task.isSuccessful()) {
                    String token = task.getResult().getToken();
                    Map<String, Object> tokenMap = new HashMap<>();
                    tokenMap.put("token", token);
                    firestore.collection(country)
                            .document("Token")
                            .collection("Collection")
                            .document(auth.getCurrentUser().getUid())
                            .set(tokenMap);
                }
            }
        });
    }



    /**
     * Wires the close button to a confirmation dialog, both radio buttons to the commercial-field
     * toggle and the submit view to submitInscription.
     */
    private void setupListeners() {
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(LoginScreenInscription.this);
                alert.setMessage("Etes vous sur d'annuler l'inscription et de recommencer plus tard ?");
                alert.setNegativeButton("Non",null);
                alert.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancelInscription runs through to finish() without waiting, so this
                        // dialog is dismissed right after it is shown.
                        progressDialog = Helpers.messages.createProgressDialog(LoginScreenInscription.this,"Annulation en cours...");
                        progressDialog.show();
                        cancelInscription();
                        progressDialog.dismiss();
                    }
                });
                alert.show();
            }
        });
        clientRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateCommercialVisibility();
            }
        });
        commercialRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateCommercialVisibility();
            }
        });
        findViewById(R.id.tv_connection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitInscription();
            }
        });
    }

    /**
     * The order matters here. The personnel record must be loaded before initViews reads its
     * country, and the views must be bound before setupListeners uses the radio buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_screen_inscription);
        AppUtils.loadPersonnelFromPrefs(this);

        initViews();
        loadPendingPhone();
        setupListeners();
    }
}
