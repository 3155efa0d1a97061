// Tests for the stand-in web portal (stubs/portal), which stands in for the real portal that cannot
// be had. The portal runs in its own JVM (PortalProcess); an MQTT broker must listen on 127.0.0.1:1883.
package com.fenletor.gopick.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every test registers a fresh device under a random id, so the pickup lists of different tests
 * never mix on the shared portal.
 */
public class PortalServerTest {
    private static PortalProcess portal;
    /**
     * A single client serves every request, including the APK download.
     */
    private static final HttpClient http = HttpClient.newHttpClient();

    @BeforeClass
    public static void startPortal() throws Exception {
        // These shop and version options are exactly the values registrationGivesShopAndVersion
        // expects back.
        portal = new PortalProcess("--shop", "S001:Demo Shop", "--version-code", "1621574293", "--version-name", "1.2.2");
    }

    @AfterClass
    public static void stopPortal() {
        // The null check covers a failed start, when the constructor threw and left portal unset.
        if (portal != null) portal.close();
    }

    @Test
    public void unknownDeviceOrPathIs404AndWrongMethod405() throws Exception {
        Res r = send("GET", "api/devices/nobody", null);
        assertEquals(404, r.code);
        assertNotNull(r.json().get("error").getAsString());
        assertEquals(404, send("GET", "api/devices/nobody/pickups", null).code);
        assertEquals(404, send("POST", "api/devices/nobody/pickups", "{\"no\":\"1\"}").code);
        assertEquals(404, send("GET", "api/nothing", null).code);
        assertEquals(404, send("PATCH", "api/devices/nobody/pickups/1", "{\"state\":\"called\"}").code);
        // The device is registered first, so the 405 can only come from PUT itself and not from a
        // missing device.
        assertEquals(405, send("PUT", "api/devices/" + register() + "/pickups", "{}").code);
    }

    @Test
    public void registrationGivesShopAndVersion() throws Exception {
        String id = register();
        JsonObject m = send("GET", "api/devices/" + id, null).ok().json();
        JsonObject device = m.getAsJsonObject("device"), version = m.getAsJsonObject("appVersion");
        assertEquals(id, device.get("deviceId").getAsString());
        assertEquals("GoPick", device.get("product").getAsString());
        assertEquals("S001", device.getAsJsonObject("shop").get("code").getAsString());
        assertEquals("Demo Shop", device.getAsJsonObject("shop").get("name").getAsString());
        assertEquals("1621574293", version.get("code").getAsString());
        assertEquals("1.2.2", version.get("name").getAsString());
        JsonObject file = version.getAsJsonObject("file");
        assertEquals("application/vnd.android.package-archive", file.get("mimetype").getAsString());
        String filePath = version.get("filePath").getAsString();
        // filePath is the portal URL plus "files/" plus the filename, so the APK is fetched from
        // the same portal.
        assertEquals(portal.url() + "files/" + file.get("filename").getAsString(), filePath);
        byte[] apk = http.send(HttpRequest.newBuilder(URI.create(filePath)).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
        // Comparing as strings works whether the JSON holds size as a number or a string, since
        // Gson's getAsString returns both as text.
        assertEquals(file.get("size").getAsString(), String.valueOf(apk.length));

        // A product made only of spaces, or an empty deviceId, is refused with 422.
        assertEquals(422, send("POST", "api/devices", "{\"deviceId\":\"x\",\"name\":\"n\",\"product\":\" \"}").code);
        assertEquals(422, send("POST", "api/devices", "{\"deviceId\":\"\",\"product\":\"GoPick\"}").code);
    }

    @Test
    public void callPutsMostRecentFirstAndRefusesBadNumbers() throws Exception {
        String id = register();
        for (String no : new String[] {"A-1", "2", "3"}) call(id, no).ok();
        JsonObject re = call(id, "A-1").ok().json().getAsJsonObject("pickup");
        assertEquals("called", re.get("state").getAsString());
        assertEquals("", re.get("dismissedAt").getAsString());
        assertArrayEquals(new String[] {"A-1", "3", "2"}, numbers(id, ""));
        JsonObject first = send("GET", "api/devices/" + id + "/pickups", null).json()
                .getAsJsonArray("pickups").get(0).getAsJsonObject();
        assertEquals("A-1", first.get("fullNo").getAsString());
        // Parsing is not lenient, so a time without milliseconds or an RFC 822 zone throws instead
        // of being rolled into some other date.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        f.setLenient(false);
        assertNotNull(f.parse(first.get("time").getAsString()));

        // Empty, blank, comma, asterisk and embedded-space numbers each give 422 with an "error"
        // field, and the list is left unchanged.
        for (String bad : new String[] {"", " ", "1,2", "3*", "4 5"}) {
            Res r = call(id, bad);
            assertEquals("number '" + bad + "'", 422, r.code);
            assertTrue(r.json().has("error"));
        }
        assertArrayEquals(new String[] {"A-1", "3", "2"}, numbers(id, ""));
    }

    @Test
    public void scanDecodesOwnTicketCode() throws Exception {
        String id = register();
        JsonObject p = scan(id, "PICKUP:S001:77").ok().json().getAsJsonObject("pickup");
        assertEquals("77", p.get("no").getAsString());
        assertEquals("S001", p.get("shopCode").getAsString());
        assertEquals("called", p.get("state").getAsString());
        assertArrayEquals(new String[] {"77"}, numbers(id, ""));
        assertEquals("SHOP_NOT_MATCH", scan(id, "PICKUP:S999:78").errorOf(422));
        for (String bad : new String[] {"garbage", "PICKUP:S001", "TICKET:S001:79", "PICKUP:S001:7*9", "PICKUP:S001:1:2"})
            assertEquals(bad, "INVALID_CODE", scan(id, bad).errorOf(422));
        assertArrayEquals(new String[] {"77"}, numbers(id, ""));
    }

    @Test
    public void stateChangeMovesBetweenLists() throws Exception {
        String id = register();
        call(id, "10").ok();
        call(id, "11").ok();
        JsonObject d = patch(id, "10", "dismissed").ok().json().getAsJsonObject("pickup");
        assertEquals("dismissed", d.get("state").getAsString());
        assertNotEquals("", d.get("dismissedAt").getAsString());
        assertArrayEquals(new String[] {"11"}, numbers(id, ""));
        assertArrayEquals(new String[] {"10"}, numbers(id, "/history"));

        JsonObject c = patch(id, "10", "called").ok().json().getAsJsonObject("pickup");
        assertEquals("called", c.get("state").getAsString());
        assertEquals("", c.get("dismissedAt").getAsString());
        assertArrayEquals(new String[] {"10", "11"}, numbers(id, ""));
        assertArrayEquals(new String[0], numbers(id, "/history"));

        assertEquals(404, patch(id, "99", "dismissed").code);
        assertEquals(422, patch(id, "11", "eaten").code);
    }

    @Test
    public void deleteEmptiesCalledListOnly() throws Exception {
        String id = register();
        call(id, "1").ok();
        call(id, "2").ok();
        patch(id, "1", "dismissed").ok();
        Res r = send("DELETE", "api/devices/" + id + "/pickups", null);
        assertEquals(204, r.code);
        assertEquals("", r.body);
        assertArrayEquals(new String[0], numbers(id, ""));
        assertArrayEquals(new String[] {"1"}, numbers(id, "/history"));
    }

    @Test
    public void changeIsPushedOverMqtt() throws Exception {
        String id = register();
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // The client id takes the first 8 hex characters of the device id, so each run subscribes
        // under its own id.
        MqttClient sub = new MqttClient("tcp://127.0.0.1:1883", "gp-test-" + id.substring(0, 8), new MemoryPersistence());
        sub.connect();
        try {
            // The subscription is made before the call, so the push for 42 cannot be missed.
            sub.subscribe("dt/pick/" + id + "/current-pickup-list", 1,
                    (topic, msg) -> received.add(new String(msg.getPayload(), StandardCharsets.UTF_8)));
            call(id, "42").ok();
            String message = received.poll(10, TimeUnit.SECONDS);
            assertNotNull("no MQTT message", message);
            JsonArray list = new JsonParser().parse(message).getAsJsonObject().getAsJsonArray("pickups");
            assertEquals(1, list.size());
            assertEquals("42", list.get(0).getAsJsonObject().get("no").getAsString());
            // The pushed message must equal the GET body text exactly, not just carry the same
            // pickups.
            assertEquals(send("GET", "api/devices/" + id + "/pickups", null).body, message);
        } finally {
            sub.disconnectForcibly(1000);
            sub.close();
        }
    }

    // ------------------------------------------------------------ helpers

    private static final class Res {
        final int code;
        final String body;

        Res(int code, String body) { this.code = code; this.body = body; }

        JsonObject json() { return new JsonParser().parse(body).getAsJsonObject(); }

        /**
         * The body is passed as the assertion message, so a failure shows what the portal
         * answered.
         */
        Res ok() {
            assertEquals(body, 200, code);
            return this;
        }

        /**
         * Asserts the status first, then returns the "error" field of the JSON body.
         */
        String errorOf(int expected) {
            assertEquals(body, expected, code);
            return json().get("error").getAsString();
        }
    }

    /**
     * A null json sends no body and no Content-Type header.
     */
    private static Res send(String method, String path, String json) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(portal.url() + path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        if (json != null) b.header("Content-Type", "application/json");
        HttpResponse<String> r = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
        return new Res(r.statusCode(), r.body());
    }

    private static String register() throws Exception {
        // Removing the dashes leaves 32 hex characters.
        String id = UUID.randomUUID().toString().replace("-", "");
        send("POST", "api/devices", "{\"deviceId\":\"" + id + "\",\"name\":\"Kiosk\",\"ipAddress\":\"10.0.0.9\","
                + "\"product\":\"GoPick\"}").ok();
        return id;
    }

    /**
     * call, scan and patch splice their arguments into JSON unescaped, so callers pass values
     * without quotes or backslashes.
     */
    private static Res call(String id, String no) throws Exception {
        return send("POST", "api/devices/" + id + "/pickups", "{\"no\":\"" + no + "\"}");
    }

    private static Res scan(String id, String code) throws Exception {
        return send("POST", "api/devices/" + id + "/pickups/scan", "{\"encodedString\":\"" + code + "\"}");
    }

    private static Res patch(String id, String no, String state) throws Exception {
        return send("PATCH", "api/devices/" + id + "/pickups/" + no, "{\"state\":\"" + state + "\"}");
    }

    /**
     * which is "" for the called list or "/history" for dismissed ones. The numbers come back in
     * the portal's order.
     */
    private static String[] numbers(String id, String which) throws Exception {
        JsonArray a = send("GET", "api/devices/" + id + "/pickups" + which, null).ok().json().getAsJsonArray("pickups");
        String[] out = new String[a.size()];
        for (int i = 0; i < a.size(); i++) out[i] = a.get(i).getAsJsonObject().get("no").getAsString();
        return out;
    }
}
