package com.ixvodor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;

import com.ixvodor.model.Personnel;
import com.ixvodor.util.Session;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;
import androidx.fragment.app.Fragment;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.iid.InstanceIdResult;
import common.helpers.Helpers;

/**
 * Sign-in screen with phone, Google and facebook options. The Google path runs the account picker,
 * then the Firebase sign-in, then a profile lookup under the stored country. It ends either in the
 * main menu with a saved session or in registration.
 */
public class ConnectionFragment extends Fragment {
    private FirebaseAuth firebaseAuth;

    private AlertDialog loadingDialog;
    /**
     * Referencia a la base de dato firebase
     */
    private FirebaseFirestore firestore;
    private View mainView;
    /**
     * Configuracion para la conexion con google
     */
    private GoogleSignInOptions googleSignInOptions;

    /**
     * Cliente de Google
     */
    private GoogleSignInClient googleSignInClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mainView = inflater.inflate(R.layout.main_connection, container, false);
        // This must run before bindClickListeners, because the Google flow started from those
        // clicks uses googleSignInClient, firebaseAuth and firestore, which are all set here.
        initGoogleSignIn();
        bindClickListeners();

        return mainView;
    }

    /**
     * Inicia la configuracion necesaria para la autenticacion con
     * la referencia
     */
    private void initGoogleSignIn() {
        /**
         * Guardanos la referencia a fire store
         */
        firestore = FirebaseFirestore.getInstance();
        /**
         * Guardamos la referencia a la autenticacion
         */
        firebaseAuth = FirebaseAuth.getInstance();
        /**
         * Configuracion de la conexion con google
         */
        GoogleSignInOptions.Builder googleSignInOptionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        /**
         * Sprecificamos el id de cliente web
         */
        googleSignInOptionsBuilder.requestIdToken(getString(R.string.default_web_client_id));
        googleSignInOptionsBuilder.requestEmail();
        googleSignInOptions = googleSignInOptionsBuilder.build();

        /**
         * Consetimos las configuraciones al cliente de google
         */
        googleSignInClient = GoogleSignIn.getClient(getContext(), googleSignInOptions);

    }

    /**
     * Muentra ventanas infrmativas para la autenticacion
     *
     * @param type 1: autenticacion con google
     *             otro: autenticacion con face book
     */
    private void showConnectionDetail(int type) {
        /**
         * Creamos el dialogo
         */
        BottomSheetDialog dialog = new BottomSheetDialog(getContext(), R.style.BottomSheetDialogTheme);
        /**
         * Inflamos el layout para ese dialogo
         */
        dialog.setContentView(R.layout.sheet_connection_detail);
        /**
         * Encontos las texview del dialogo y se asigna texto
         */
        TextView textView1 = dialog.findViewById(R.id.tv_text1);
        // Only type 1 starts a sign-in. Any other value, including the 2 passed by the facebook
        // button, gets the facebook text and a button that only closes the sheet.
        TextView textView2 = dialog.findViewById(R.id.tv_text2);
        /**
         * Nombre y descripion de las autenticacion
         */
        if (type == 1) {
            textView1.setText("Connexion Gmail");
            textView2.setText("Si vous vous avez un compte Gmail, Cliquer sur ce bouton pour vous connectez avec.");
            /**
             * Si hace clieck en conecxto en la autentificacion con google
             */
            dialog.findViewById(R.id.cv_connection).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    /**
                     * Cerrrar dialogo
                     */
                    dialog.dismiss();
                    /**
                     * Mostar dialogo de espera
                     */
                    loadingDialog = Helpers.messages.createProgressDialog(getContext(), "Veuillez patienez...");
                    // The failure paths in onActivityResult, signInWithGoogleToken and fetchUserProfile call
                    // loadingDialog.dismiss(). The dialog must therefore be created and shown
                    // before startGoogleSignIn runs; this click is the only place that does so.
                    loadingDialog.show();
                    /**
                     * Llamar metoo para inicar autenticacion
                     */
                    startGoogleSignIn();
                }
            });
        } else {
            textView1.setText("Connexion facebook");
            textView2.setText("Si vous vous avez un compte facebook, Cliquer sur ce bouton pour vous connectez avec.");

            /**
             * Si hace clieck en conecxto en la autentificacion con facebokk
             */
            dialog.findViewById(R.id.cv_connection).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    /**
                     * Cerrar dialogo
                     */
                    dialog.dismiss();
                }
            });
        }


        /**
         * Mostra el dialogo
         */
        dialog.show();

    }

    /**
     * Inicia el registro secuencial para los usuarios que no tiene
     * perfil en el reistro
     */
    private void goToRegistration() {
        /**
         * Se guarda el estado de que el usuario se acaba de inscribri
         */
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("online_data", Context.MODE_PRIVATE);
        // 'inscription' marks a fresh registration. Putting null for inscriptionPhone removes that
        // key, so a phone from an earlier attempt is not carried into registration.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("inscription", true);
        editor.putString("inscriptionPhone", null);
        editor.apply();
        /**
         * Le redirijimos a la vista del registro
         */
        startActivity(new Intent(getContext(), LoginScreenInscription.class));
    }

    /**
     * Stores the profile in 'online_data' and opens the main menu. getRole() must be non-null
     * here, and 'autoLogin' receives the role string. Recruiter and payment fields are written
     * only for the role Commercial, and affiliation fields only when present. Fields that are
     * skipped keep whatever value the file already holds.
     */
    private void saveSessionAndOpenMenu(Personnel personnel) {
        /**
         * Los dato del usario ya guardando en los prefereces para la futura sesion
         */
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("online_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("nom", personnel.getNom());
        editor.putString("phone", personnel.getPhone());
        editor.putString("pays", personnel.getPays());
        editor.putString("role", personnel.getRole());
        editor.putString("autoLogin", personnel.getRole());
        if (personnel.getRole().equals("Commercial")) {
            editor.putString("nomRecruteur", personnel.getNomRecruteur());
            editor.putString("uidRecruteur", personnel.getUidRecruteur());
            editor.putString("identifiantRecruteur", personnel.getIdentifiantRecruteur());
            editor.putString("phoneRecruteur", personnel.getPhoneRecruteur());
            editor.putString("payement_number", personnel.getPayement_number());

        }
        /**
         * Si tiene codigo de affiliacion en caso contrario
         * no lo guardamos
         */
        if (personnel.getAffiliationCode() != null) {
            editor.putString("affiliationCode", personnel.getAffiliationCode());
        }
        if (personnel.getAffilieur() != null) {
            editor.putString("affilieur", personnel.getAffilieur());
            // These two are written whenever affilieur is set, even if they are null themselves. A
            // null value removes the key.
            editor.putString("affilieurCode", personnel.getAffilieurCode());
            editor.putString("affilieurUid", personnel.getAffilieurUid());
        }
        // apply() updates the in-memory preferences at once, so MainMenu reads these values even
        // if the disk write is still pending.
        editor.apply();
        /**
         * Se abre la vista inicial y se finaliza esta vista
         */
        startActivity(new Intent(getContext(), MainMenu.class));
        getActivity().finish();
    }

    /**
     * Guarda el Token de fcm de nuestro usarios
     */
    private void saveFcmToken() {
        // Runs asynchronously alongside saveSessionAndOpenMenu. Nothing is written if the token
        // task fails. The path <pays>/Token/Collection/<id> takes its country from
        // Session.personnel, so that must be set before this runs.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (task.isSuccessful()) {
                    String token = task.getResult().getToken();
                    /**
                     * Se contruye la estructura a alamacenar en la base de datos
                     */
                    Map<String, Object> map = new HashMap<>();
                    map.put("token", token);
                    /**
                     * Se guarda el token en la base de datos
                     */
                    firestore.collection(Session.personnel.getPays()).document("Token").collection("Collection").document(firebaseAuth.getCurrentUser().getUid()).set(map);
                }
            }
        });
    }

    /**
     * Inicia escuchadores de eventos de clieck
     */
    private void bindClickListeners() {
        /**
         * Si hace clieck en la opcion para continuar con el numero
         * redirijimos a la vista del Number
         */
        mainView.findViewById(R.id.cv_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), LoginScreen.class));
            }
        });
        /**
         * Si hace clieck en la opcion de autenticacion con google
         * mostramos mensajes informativos
         */
        mainView.findViewById(R.id.cv_google).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConnectionDetail(1);
            }
        });
        /**
         * Si hace clieck en la opcion de autenticacion con facebook
         * mostramos mensajes informativos
         */
        mainView.findViewById(R.id.cv_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConnectionDetail(2);
            }
        });
    }

    /**
     * Inicia la autentificacion de google
     */
    private void startGoogleSignIn() {
        /**
         * Requerimos al usurio sus credenciales
         */
        startActivityForResult(googleSignInClient.getSignInIntent(), 4522);
    }

    /**
     * Only request code 4522, the one used by startGoogleSignIn, is handled here; other codes go
     * to the superclass only. A failed picker result surfaces as the caught exception, which shows
     * the message and dismisses the loading dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /**
         * Si la peticion de autenticacion
         */
        if (requestCode == 4522) {
            /**
             * Tomamos los datos del usuario
             */
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount googleSignInAccount = task.getResult(ApiException.class);
                /**
                 * Recuperalos token y la inportamos a la autenticacion
                 */
                signInWithGoogleToken(googleSignInAccount.getIdToken());
            } catch (ApiException e) {
                /**
                 * Mostramoo la excepcion que se ha producido
                 */
                Toast.makeText(getContext(), "Erreur: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                loadingDialog.dismiss();
            }

        }
    }

    /**
     * Le pedimos a firebase la autenticacion con los
     * token oftenido desde google
     *
     * @param token: token desde google
     */
    private void signInWithGoogleToken(String token) {
        /**
         * Creamos la credencial con el token
         */
        AuthCredential credential = GoogleAuthProvider.getCredential(token, null);
        /**
         * solicitamos la autenticacion
         */
        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                // Every failed Firebase sign-in shows the same toast. The task's exception message
                // is not shown.
                if (task.isSuccessful()) {
                    /**
                     * Si firebase autentica al usuario
                     * recuperamos su perfil
                     */
                    fetchUserProfile();
                } else {
                    /**
                     * Si la autenticacion falla
                     * mostramos una notificacion
                     */
                    loadingDialog.dismiss();
                    Toast.makeText(getContext(), "L'adresse gmail ou le mot de passe est incorrect...", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Recuperamos el perfil del usuario
     */
    private void fetchUserProfile() {
        /**
         * Llamamos a firebase y solicitamos su perfile
         */
        firestore.collection(Session.personnel.getPays()).document("Users").collection("Collection").document(firebaseAuth.getCurrentUser().getUid()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            // Reads <pays from Session.personnel>/Users/Collection/<id>. If the document exists:
            // save the FCM token, close PaysScreen if open, store the session and open the menu.
            // If it is missing: go to registration. If the task fails: show a toast with its
            // exception and stay on this screen.
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                /**
                 * Si no se produce ninguna excepciia
                 */
                if (task.isSuccessful()) {
                    /**
                     * Si el documento existe
                     */
                    if (task.getResult().exists()) {
                        /**
                         * Guargamos el token de firebase
                         */
                        saveFcmToken();

                        // PaysScreen keeps a static instance. Finishing it here means Back from
                        // the menu does not lead to it.
                        if (PaysScreen.instance != null) {
                            PaysScreen.instance.finish();
                        }
                        /**
                         * Capturamos el documento donde esta el personal
                         */
                        Personnel personnel = task.getResult().toObject(Personnel.class);
                        /**
                         * para el caso en el que tengo que almacenar
                         * el perfil del usuario
                         */
                        loadingDialog.dismiss();
                        saveSessionAndOpenMenu(personnel);
                    } else {
                        /**
                         * cuando llegamos a esta parte
                         * quiere decir que no se encontro el perfil
                         * del usuario
                         */
                        loadingDialog.dismiss();
                        /**
                         * se continuamos con el registro
                         */
                        goToRegistration();
                        // The loading dialog is dismissed before this screen is finished, so its
                        // window does not outlive the screen.
                        getActivity().finish();
                    }
                } else {
                    loadingDialog.dismiss();
                    Toast.makeText(getContext(), "Erreur: " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();

                }
            }
        });

    }


}
