/*
 * Checks that placing an order from the product order screen sends a push notification to a local
 * HTTP endpoint. setUp starts a server through TestSupport; its handler records each request's
 * path and body in a queue and answers with a small JSON status, and tearDown stops that server.
 * The test seeds a session and a device token for one receiver, then fills and submits the order
 * form. It takes the recorded request from the queue and checks the target token, the data fields
 * and the order document that the push points to.
 */
package com.ixvodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Created in setUp and stopped in tearDown, so each test run starts a new server.
     */
    private HttpServer server;
    /** Path and JSON body of each request the push endpoint received. */
    private final BlockingQueue<String[]> pushes = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = TestSupport.servePushes(exchange -> {
            // The whole request body is copied before replying, and try-with-resources closes the
            // request stream.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            // The server's handler thread adds to this queue, and the test thread drains it with
            // poll, which blocks until a request arrives.
            pushes.add(new String[]{exchange.getRequestURI().getPath(), body.toString(StandardCharsets.UTF_8)});
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            TestSupport.respond(exchange, "{\"status\":1}".getBytes(StandardCharsets.UTF_8));
        });
    }

    @After
    public void tearDown() {
        TestSupport.stopPushes(server);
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
        TestSupport.type(screen, R.id.et_client, "Kofi");
        TestSupport.type(screen, R.id.et_phone, "90112233");
        TestSupport.type(screen, R.id.et_lieuxLivraison, "Lomé");
        TestSupport.pickDateAndTime(screen.findViewById(R.id.tv_dateLivraison), 2024, 4, 12, 10, 30);
        screen.findViewById(R.id.cv_enregistrer).performClick();
        TestSupport.idle();

        // Waits up to 20 seconds because the request reaches the handler on the server's thread,
        // not on the test thread. poll also removes the request, so the later poll sees only
        // requests that come after it.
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
        // The target field carries the new order's id. The test uses it to read the order back and
        // check that it belongs to the signed-in user.
        String orderId = data.get("target").getAsString();
        assertEquals(uid, TestSupport.read("Togo/Commande/Collection/" + orderId).getString("commercial_id"));

        // The recruiter has no token: nothing is sent to him.
        assertNull(pushes.poll(3, TimeUnit.SECONDS));
    }
}
