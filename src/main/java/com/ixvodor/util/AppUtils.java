/*
 * Static helpers shared by screens. They rebuild the signed-in person from stored preferences into
 * Session, save bitmaps to the shared Pictures collection, send a push message through the FCM
 * HTTP endpoint, map a country name to a flag or dial code, and color the status bar.
 * loadPersonnelFromPrefs must run first, because sendPushToReceiver and setCountryFlag read
 * Session.personnel.getPays() and throw a NullPointerException while it is null. The country
 * strings used by the flag and dial-code helpers are the same seven names.
 */
package com.ixvodor.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.ixvodor.R;
import com.ixvodor.model.Personnel;
import com.ixvodor.notification.FcmService;
import com.ixvodor.notification.PushMessage;
import com.ixvodor.notification.PushResponse;
import com.ixvodor.notification.RetrofitClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppUtils {

    /**
     * Copies fourteen string entries from the private "online_data" preferences into a fresh
     * Personnel. Any key that was never written yields null for that property.
     */
    public static void loadPersonnelFromPrefs(Context context){

        SharedPreferences prefs = context.getSharedPreferences("online_data", Context.MODE_PRIVATE);

        String nom = prefs.getString("nom", null);
        String phone = prefs.getString("phone", null);
        String pays = prefs.getString("pays", null);
        String nomRecruteur = prefs.getString("nomRecruteur", null);
        String identifiantRecruteur = prefs.getString("identifiantRecruteur", null);
        String affilieur = prefs.getString("affilieur", null);
        String affilieurCode = prefs.getString("affilieurCode", null);
        String affilieurUid = prefs.getString("affilieurUid", null);
        String uidRecruteur = prefs.getString("uidRecruteur", null);
        String phoneRecruteur = prefs.getString("phoneRecruteur", null);
        String role = prefs.getString("role", null);
        String paiementNumber = prefs.getString("payement_number", null);
        String origine = prefs.getString("origin", null);
        String affiliationCode = prefs.getString("affiliationCode", null);

        // A new object replaces Session.personnel outright, so earlier values that are not in
        // preferences are dropped instead of merged.
        Personnel personnel = new Personnel();
        personnel.setNom(nom);
        personnel.setPhone(phone);
        personnel.setPays(pays);
        personnel.setNomRecruteur(nomRecruteur);
        personnel.setIdentifiantRecruteur(identifiantRecruteur);
        personnel.setAffilieur(affilieur);
        personnel.setAffilieurCode(affilieurCode);
        personnel.setAffilieurUid(affilieurUid);
        personnel.setUidRecruteur(uidRecruteur);
        personnel.setPhoneRecruteur(phoneRecruteur);
        personnel.setRole(role);
        personnel.setPayement_number(paiementNumber);
        personnel.setOrigin(origine);
        personnel.setAffiliationCode(affiliationCode);

        Session.personnel = personnel;
    }

    /**
     * Inserts a MediaStore image row under Pictures, streams the compressed bitmap into it and
     * returns its content Uri. Any IOException removes the row and is rethrown to the caller.
     */
    public static Uri saveBitmapToGallery(Context context, Bitmap bitmap, Bitmap.CompressFormat format, String displayName) throws IOException {
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        // The MIME type follows the format. JPEG gives image/jpeg, PNG gives image/png, and any
        // other format falls through to image/webp.
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, format == Bitmap.CompressFormat.JPEG ? "image/jpeg" : format == Bitmap.CompressFormat.PNG ? "image/png" : "image/webp");
        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

        ContentResolver resolver = context.getContentResolver();
        Uri uri = null;
        try {
            Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // insert returns null when the provider refuses the row. That case is turned into an
            // IOException so the cleanup path below handles it.
            uri = resolver.insert(contentUri, contentValues);
            if (uri == null) {
                throw new IOException("Failed to create new MediaStore record.");
            }
            // try-with-resources closes the stream before the Uri is returned, so the written
            // bytes are flushed first.
            try (OutputStream stream = resolver.openOutputStream(uri)) {
                if (stream == null) {
                    throw new IOException("Failed to open output stream.");
                }
                // Quality 95 applies to lossy formats. PNG ignores the quality value. A false
                // result means nothing usable was written.
                if (!bitmap.compress(format, 95, stream)) {
                    throw new IOException("Failed to save bitmap.");
                }
            }
            return uri;
        } catch (IOException e) {
            if (uri != null) {
                // Don't leave an orphan entry in the MediaStore
                resolver.delete(uri, null, null);
            }
            // The exception is rethrown after cleanup, so callers still see the original failure.
            throw e;
        }
    }

    /**
     * Sends a data-only push without blocking: it fetches the receiver's token document, then
     * posts a PushMessage through Retrofit. The method returns before either step finishes and
     * reports no outcome to its caller. Session.personnel must be set, because its country names
     * the top-level collection.
     */
    public static void sendPushToReceiver(String receiver, String type, String role, String target, String title, String message) {
        FcmService fcmService = RetrofitClient.getRetrofit("https://fcm.googleapis.com/").create(FcmService.class);

        // The receiver's FCM token is stored per country in Firestore
        DocumentReference tokenDoc = FirebaseFirestore.getInstance()
                .collection(Session.personnel.getPays())
                .document("Token")
                .collection("Collection")
                .document(receiver);

        // The callback runs later on the main thread. If the document cannot be read, only the
        // success path is registered, so nothing is sent.
        tokenDoc.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot getToken) {
                String tokenObj = getToken.getString("token");
                // A missing document or a missing "token" field gives null here, and no message is
                // sent.
                if ( tokenObj != null ) {
                    Map<String, String> data = new HashMap<>();
                    data.put("title", title);
                    data.put("type", type);
                    data.put("target", target);
                    data.put("message", message);
                    data.put("role", role);
                    // The key is spelled "reciever", and any receiving side must read that exact
                    // key.
                    data.put("reciever", receiver);

                    PushMessage pushMessage = new PushMessage(tokenObj, data);

                    Gson gson = new Gson();
                    String json = gson.toJson(pushMessage);

                    // enqueue runs the HTTP call off the calling thread and delivers the result to
                    // this callback.
                    fcmService.send(pushMessage).enqueue(new Callback<PushResponse>() {
                        @Override
                        public void onResponse(Call<PushResponse> call, Response<PushResponse> response) {
                            if (response.code() == 200) {
                                PushResponse pushResponse = response.body();
                                int status = pushResponse.status;
                            }
                        }

                        @Override
                        public void onFailure(Call<PushResponse> call, Throwable t) { }
                    });
                }
            }
        });
    }

    /**
     * Picks a drawable by exact, case-sensitive match on the session country. For example, "Togo"
     * sets ic_pays_togo. An unmatched name leaves the image unchanged, and a null country throws a
     * NullPointerException in the switch.
     */
    public static void setCountryFlag(ImageView imageView){
        ImageView image = imageView;
        switch (Session.personnel.getPays()){
            case "Mali":
                image.setImageResource(R.drawable.ic_pays_mali);
                break;
            case "Togo":
                image.setImageResource(R.drawable.ic_pays_togo);
                break;
            case "Benin":
                image.setImageResource(R.drawable.ic_pays_benin);
                break;
            case "Senegal":
                image.setImageResource(R.drawable.ic_pays_senegal);
                break;
            case "CoteDivoire":
                image.setImageResource(R.drawable.ic_pays_cote_ivoire);
                break;
            case "BurkinaFaso":
                image.setImageResource(R.drawable.ic_pays_burkina);
                break;
            case "Niger":
                image.setImageResource(R.drawable.ic_pays_niger);
                break;
        }
    }

    /**
     * Returns the international prefix for one of the seven country names, such as "Senegal"
     * giving "+221". The constant-first equals calls make a null argument return null instead of
     * throwing.
     */
    public static String countryDialCode(String country) {
        if ("Togo".equals(country)) return "+228";
        if ("BurkinaFaso".equals(country)) return "+226";
        if ("Benin".equals(country)) return "+229";
        if ("CoteDivoire".equals(country)) return "+225";
        if ("Senegal".equals(country)) return "+221";
        if ("Mali".equals(country)) return "+223";
        if ("Niger".equals(country)) return "+227";
        return null;
    }

    /**
     * colorResource is a color resource id that ContextCompat resolves against context. Before API
     * 21 the call does nothing.
     */
    public static void tintStatusBar(Context context, Window window, int colorResource){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The status bar color only shows when the translucent-status flag is cleared and the
            // window draws its own system bar backgrounds, so both flag changes must come before
            // setStatusBarColor.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(context, colorResource));
        }
    }
}
