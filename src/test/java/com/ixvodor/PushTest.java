package com.ixvodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvodor.model.Produit;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private HttpServer server;
    /** Path and JSON body of each request the push endpoint received. */
    private final BlockingQueue<String[]> pushes = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            pushes.add(new String[]{exchange.getRequestURI().getPath(), body.toString(StandardCharsets.UTF_8)});
            byte[] answer = "{\"status\":1}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.setProperty("push.base.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void tearDown() {
        System.clearProperty("push.base.url");
        server.stop(0);
    }

    @Test
    public void placingAnOrderPushesToEachReceiverThatHasAToken() throws Exception {
        String uid = TestSupport.signIn("commercial@example.com");
        TestSupport.session("Togo", "Kossi", "Commercial", "uidRecruteur", "recruiter-uid");
        TestSupport.put("Togo/Token/Collection/admin@store.example", "token", "admin-device-token");
        Produit produit = new Produit();
        produit.setNom("Sac");
        produit.setPrixCom(5000);

        MainProduitCommande screen = Robolectric.buildActivity(MainProduitCommande.class,
                new Intent(RuntimeEnvironment.getApplication(), MainProduitCommande.class).putExtra("produit", produit)).setup().get();
        ((EditText) screen.findViewById(R.id.et_client)).setText("Kofi");
        ((EditText) screen.findViewById(R.id.et_phone)).setText("90112233");
        ((EditText) screen.findViewById(R.id.et_lieuxLivraison)).setText("Lomé");
        screen.findViewById(R.id.tv_dateLivraison).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(2024, 4, 12);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        screen.findViewById(R.id.cv_enregistrer).performClick();
        TestSupport.idle();

        String[] push = pushes.poll(20, TimeUnit.SECONDS);
        assertNotNull("no push was sent", push);
        assertEquals("/fcm/send", push[0]);
        JsonObject body = JsonParser.parseString(push[1]).getAsJsonObject();
        assertEquals("admin-device-token", body.get("to").getAsString());
        JsonObject data = body.getAsJsonObject("data");
        assertEquals("Togo: Nouvelle commande", data.get("title").getAsString());
        assertEquals("Vous avez recu une nouvelle commande", data.get("message").getAsString());
        assertEquals("Commande", data.get("type").getAsString());
        assertEquals("Administrateur", data.get("role").getAsString());
        assertEquals("admin@store.example", data.get("reciever").getAsString());
        String orderId = data.get("target").getAsString();
        assertEquals(uid, TestSupport.read("Togo/Commande/Collection/" + orderId).getString("commercial_id"));

        // The recruiter has no token: nothing is sent to him.
        assertNull(pushes.poll(3, TimeUnit.SECONDS));
    }
}
