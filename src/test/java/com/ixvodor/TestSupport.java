package com.ixvodor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixvodor.util.AppUtils;
import com.ixvodor.util.Session;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Shared steps of the tests: a clean state, a signed-in user with a stored session, documents by path,
 * screens and what they show, and local HTTP servers.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Empties the database, signs out, forgets the session, the cart, the delivery place and the
     * snackbars of earlier screens.
     */
    public static void reset() {
        FirebaseFirestore.getInstance().clearPersistence();
        FirebaseAuth.getInstance().signOut();
        prefs().edit().clear().commit();
        Session.personnel = null;
        Session.paniers = null;
        Session.unreadNotifications = null;
        Session.localisation = null;
        forgetSnackbars();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("online_data", Context.MODE_PRIVATE);
    }

    /** Signs in with a Google account of that email and returns the user's uid. */
    public static String signIn(String email) {
        Task<GoogleSignInAccount> account = GoogleSignIn.getSignedInAccountFromIntent(
                GoogleSignIn.buildSignInResultIntent(email, email));
        FirebaseAuth.getInstance().signInWithCredential(
                GoogleAuthProvider.getCredential(account.getResult().getIdToken(), null));
        idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Signs in by SMS with the code the sign-in service issued to that number and returns the user's uid. */
    public static String signInByPhone(String phone) {
        String[] verificationId = new String[1];
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS, null,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                        verificationId[0] = id;
                    }

                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                    }
                });
        idle();
        FirebaseAuth.getInstance().signInWithCredential(
                PhoneAuthProvider.getCredential(verificationId[0], PhoneAuthProvider.issuedCodeFor(phone)));
        idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** The push token of this install, as the app stores it under {pays}/Token. */
    public static String installToken() {
        return FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
    }

    /**
     * Stores the session as a sign-in does ("online_data": country, name, phone, role and the
     * other keys given as pairs) and loads it into Session.personnel.
     */
    public static void session(String pays, String nom, String role, String... otherKeysAndValues) {
        SharedPreferences.Editor editor = prefs().edit()
                .putString("pays", pays).putString("nom", nom).putString("role", role).putString("phone", "90000000");
        for (int i = 0; i < otherKeysAndValues.length; i += 2) {
            editor.putString(otherKeysAndValues[i], otherKeysAndValues[i + 1]);
        }
        editor.commit();
        AppUtils.loadPersonnelFromPrefs(RuntimeEnvironment.getApplication());
    }

    /** The document at a slash-separated path, e.g. "Togo/Users/Collection/uid". */
    public static DocumentReference doc(String path) {
        String[] parts = path.split("/");
        DocumentReference ref = FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1]);
        for (int i = 2; i < parts.length; i += 2) {
            ref = ref.collection(parts[i]).document(parts[i + 1]);
        }
        return ref;
    }

    /** Writes a document from key and value pairs. */
    public static void put(String path, Object... keysAndValues) {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        doc(path).set(data);
        idle();
    }

    /** The stored document, read back as the app reads it. */
    public static DocumentSnapshot read(String path) {
        Task<DocumentSnapshot> task = doc(path).get();
        idle();
        return task.getResult();
    }

    /** The stored documents of the collection at a slash-separated path, e.g. "Togo/Commande/Collection". */
    public static List<DocumentSnapshot> documents(String path) {
        String[] parts = path.split("/");
        CollectionReference ref = FirebaseFirestore.getInstance().collection(parts[0]);
        for (int i = 1; i < parts.length; i += 2) {
            ref = ref.document(parts[i]).collection(parts[i + 1]);
        }
        Task<QuerySnapshot> task = ref.get();
        idle();
        return task.getResult().getDocuments();
    }

    /** Starts the screen (created, started, resumed) and runs the main looper. */
    public static <T extends Activity> T start(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        return activity;
    }

    /** Runs the main looper until the activity starts another one (real time passes for timed waits). */
    public static Intent awaitNextActivity(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no activity was started");
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps the date field, then picks that date and time in the date and time pickers it opens. */
    public static void pickDateAndTime(View dateField, int year, int month, int day, int hour, int minute) {
        dateField.performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Measures and lays out the view at exactly that size: a RecyclerView then binds the rows that fit. */
    public static void layOut(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** Lays the list out tall enough for all its rows and returns the row holder at that position. */
    @SuppressWarnings("unchecked")
    public static <T extends RecyclerView.ViewHolder> T viewHolder(RecyclerView list, int position) {
        layOut(list, 1080, 20000);
        return (T) list.findViewHolderForAdapterPosition(position);
    }

    /** Runs the main looper until the list's adapter holds that many rows (four seconds at most), and checks that it does. */
    public static void awaitItemCount(RecyclerView list, int count) throws InterruptedException {
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getItemCount() != count); i++) {
            idle();
            Thread.sleep(20);
        }
        assertEquals(count, list.getAdapter().getItemCount());
    }

    /** The text of the latest snackbar shown in the screen, or null; the next snackbar then shows at once. */
    public static String snackbarText(Activity activity) {
        return snackbarText(activity.getWindow().getDecorView());
    }

    /** The text of the latest snackbar shown in the window of that view, or null; the next snackbar then shows at once. */
    public static String snackbarText(View inWindow) {
        idle();
        TextView text = lastSnackbarText(inWindow.getRootView());
        forgetSnackbars();
        return text == null ? null : text.getText().toString();
    }

    private static TextView lastSnackbarText(View view) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            return (TextView) view;
        }
        TextView found = null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView inChild = lastSnackbarText(group.getChildAt(i));
                if (inChild != null) {
                    found = inChild;
                }
            }
        }
        return found;
    }

    /**
     * Material's static SnackbarManager outlives each screen: a new snackbar waits there, weakly held,
     * until the one on show (which never times out under Robolectric) has slid out, and is lost if
     * collected meanwhile. Forgetting both lets the next snackbar show at once.
     */
    private static void forgetSnackbars() {
        try {
            Class<?> manager = Class.forName("com.google.android.material.snackbar.SnackbarManager");
            Method getInstance = manager.getDeclaredMethod("getInstance");
            getInstance.setAccessible(true);
            Object instance = getInstance.invoke(null);
            for (String name : new String[]{"currentSnackbar", "nextSnackbar"}) {
                Field field = manager.getDeclaredField(name);
                field.setAccessible(true);
                field.set(instance, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot reach Material's SnackbarManager", e);
        }
    }

    /** A black PNG image of that size. */
    public static byte[] png(int width, int height) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** Starts an HTTP server on a free port of this machine that answers every path with the handler. */
    public static HttpServer serve(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** The server's root URL, "http://127.0.0.1:{port}/". */
    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Starts a server as serve does and points push.base.url at it: no push the app sends leaves this machine. */
    public static HttpServer servePushes(HttpHandler handler) throws IOException {
        HttpServer server = serve(handler);
        System.setProperty("push.base.url", url(server));
        return server;
    }

    /** Forgets push.base.url and stops the server that servePushes started. */
    public static void stopPushes(HttpServer server) {
        System.clearProperty("push.base.url");
        server.stop(0);
    }

    /** Answers the request with 200 and the body, or with 404 and no body when the body is null. */
    public static void respond(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
