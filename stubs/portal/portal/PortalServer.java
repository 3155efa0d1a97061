// Stand-in for the GoPick web portal, which cannot be had. A small working server with real
// in-memory state that the kiosk app (com.fenletor.gopick) can talk to over REST and MQTT in tests.
// Plain Java 17: only com.sun.net.httpserver, Gson and Eclipse Paho. Not part of the app.
package portal;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Pattern;
import java.util.zip.*;

/** The portal: options, REST routing and the pickup rules. All state is guarded by {@code this}. */
public final class PortalServer {
    static final String APK_MIME = "application/vnd.android.package-archive";
    static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final Pattern NUMBER = Pattern.compile("[A-Za-z0-9-]+");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final String USAGE = "usage: portal.PortalServer [--port N] [--broker URI] [--shop CODE:NAME]"
            + " [--product NAME] [--version-code N] [--version-name X] [--apk FILE]";

    private final String shopCode, shopName, product, versionName, apkName, activeAt;
    private final long versionCode;
    private final byte[] apk;
    private final HttpServer http;
    private final ExecutorService pool;
    private final PortalMqtt mqtt;
    private final Map<String, Device> devices = new HashMap<>();

    private static final class Device {
        final String id;
        String name = "", ipAddress = "", product = "";
        final List<Pickup> called = new ArrayList<>(), history = new ArrayList<>(); // most recent first
        Device(String id) { this.id = id; }
    }

    private static final class Pickup { // times in ms, 0 = not set
        final String no;
        final long createdAt;
        long calledAt, dismissedAt;
        Pickup(String no, long now) { this.no = no; this.createdAt = now; }
    }

    /** An error answer: {"error": text} with the given status. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        Fail(int status, String error) { super(error); this.status = status; }
    }

    private record Reply(int status, String type, byte[] bytes) {}

    public static void main(String[] args) {
        PortalServer server;
        try {
            server = start(args);
        } catch (IllegalArgumentException | IOException e) {
            System.err.println(e.getMessage() + "\n" + USAGE);
            System.exit(2);
            return;
        }
        System.out.println("PORTAL LISTENING " + server.port());
        System.out.flush();
    }

    /** Starts a portal in this JVM with the same options as {@link #main}; call {@link #stop()} when done. */
    public static PortalServer start(String... args) throws IOException {
        Map<String, String> o = new HashMap<>(Map.of("--port", "8080", "--broker", "tcp://127.0.0.1:1883",
                "--shop", "S001:Demo Shop", "--product", "GoPick", "--version-code", "1621574293", "--version-name", "1.2.2"));
        for (int i = 0; i < args.length; i += 2) {
            if ((!o.containsKey(args[i]) && !args[i].equals("--apk")) || i + 1 >= args.length)
                throw new IllegalArgumentException("bad option: " + args[i]);
            o.put(args[i], args[i + 1]);
        }
        String[] shop = o.get("--shop").split(":", 2);
        if (shop.length != 2 || shop[0].isBlank()) throw new IllegalArgumentException("--shop wants CODE:NAME");
        String product = o.get("--product"), versionName = o.get("--version-name");
        byte[] apk = o.containsKey("--apk") ? Files.readAllBytes(Path.of(o.get("--apk"))) : generatedApk(product, versionName);
        try {
            return new PortalServer(Integer.parseInt(o.get("--port")), o.get("--broker"), shop[0], shop[1], product,
                    Long.parseLong(o.get("--version-code")), versionName, apk);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + e.getMessage());
        }
    }

    public PortalServer(int port, String broker, String shopCode, String shopName, String product,
                        long versionCode, String versionName, byte[] apk) throws IOException {
        this.shopCode = shopCode;
        this.shopName = shopName;
        this.product = product;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apk = apk.clone();
        this.apkName = product + "-" + versionName + ".apk";
        this.activeAt = format(System.currentTimeMillis());
        this.http = HttpServer.create(new InetSocketAddress(port), 0);
        this.pool = Executors.newCachedThreadPool(PortalMqtt.daemon("portal-http"));
        this.mqtt = new PortalMqtt(broker);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        mqtt.close();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(ex);
        } catch (Fail f) {
            reply = json(f.status, obj("error", f.getMessage()));
        } catch (RuntimeException e) {
            PortalMqtt.log("error on " + ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + e);
            reply = json(500, obj("error", "internal error: " + e));
        }
        try (ex) {
            if (reply.type != null) ex.getResponseHeaders().set("Content-Type", reply.type);
            byte[] b = reply.bytes == null ? new byte[0] : reply.bytes;
            ex.sendResponseHeaders(reply.status, b.length == 0 ? -1 : b.length);
            if (b.length > 0) ex.getResponseBody().write(b);
        }
    }

    private Reply route(HttpExchange ex) {
        String m = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        String[] s = Arrays.stream(path.split("/")).filter(x -> !x.isEmpty()).toArray(String[]::new);
        int n = s.length;
        if (n == 2 && s[0].equals("files")) {
            allow(m, "GET");
            if (!s[1].equals(apkName)) throw new Fail(404, "no such file: " + s[1]);
            return new Reply(200, APK_MIME, apk);
        }
        if (n < 2 || n > 5 || !s[0].equals("api") || !s[1].equals("devices") || (n >= 4 && !s[3].equals("pickups")))
            throw new Fail(404, "not found: " + path);
        if (n == 2) {
            allow(m, "POST");
            return json(200, register(body(ex)));
        }
        String id = s[2];
        synchronized (this) {
            device(id); // every /api/devices/{id}... of an unknown device is a 404, whatever the method
        }
        if (n == 3) {
            allow(m, "GET");
            return json(200, deviceModel(id));
        }
        if (n == 4) {
            switch (m) {
                case "GET": return json(200, list(id, true));
                case "POST": return json(200, call(id, str(body(ex), "no")));
                case "DELETE": clear(id); return new Reply(204, null, null);
                default: throw new Fail(405, "method not allowed: " + m);
            }
        }
        if (m.equals("GET") && s[4].equals("history")) return json(200, list(id, false));
        if (m.equals("POST") && s[4].equals("scan")) return json(200, scan(id, str(body(ex), "encodedString")));
        if (m.equals("PATCH")) return json(200, changeState(id, s[4], str(body(ex), "state")));
        throw new Fail(405, "method not allowed: " + m);
    }

    private static void allow(String method, String allowed) {
        if (!method.equals(allowed)) throw new Fail(405, "method not allowed: " + method + ", only " + allowed);
    }

    private static JsonObject body(HttpExchange ex) {
        try {
            JsonElement e = new JsonParser().parse(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8));
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException ignored) { // not JSON: answered below
        }
        throw new Fail(400, "request body must be a JSON object");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- rules

    private synchronized Map<String, Object> register(JsonObject b) {
        String id = str(b, "deviceId"), prod = str(b, "product");
        if (id == null || id.isBlank()) throw new Fail(422, "deviceId is required");
        if (prod == null || prod.isBlank()) throw new Fail(422, "product is required");
        Device d = devices.computeIfAbsent(id, Device::new);
        d.name = Objects.requireNonNullElse(str(b, "name"), "");
        d.ipAddress = Objects.requireNonNullElse(str(b, "ipAddress"), "");
        d.product = prod;
        return deviceModel(id);
    }

    private synchronized Map<String, Object> deviceModel(String id) {
        Device d = device(id);
        return obj("device", obj("deviceId", d.id, "name", d.name, "ipAddress", d.ipAddress, "product", d.product,
                        "shop", obj("code", shopCode, "name", shopName)),
                "appVersion", obj("code", String.valueOf(versionCode), "name", versionName, "activeAt", activeAt,
                        "product", product,
                        "file", obj("filename", apkName, "size", String.valueOf(apk.length), "mimetype", APK_MIME),
                        "filePath", url() + "files/" + apkName.replace(" ", "%20")));
    }

    private synchronized Map<String, Object> list(String id, boolean current) {
        return listJson(device(id), current);
    }

    private synchronized Map<String, Object> call(String id, String no) {
        Device d = device(id);
        if (no == null || !NUMBER.matcher(no).matches())
            throw new Fail(422, "invalid pickup number '" + no + "': only letters, digits and '-' are allowed");
        return move(d, no, true);
    }

    private synchronized Map<String, Object> scan(String id, String code) {
        Device d = device(id);
        String[] p = code == null ? new String[0] : code.strip().split(":", -1);
        if (p.length != 3 || !p[0].equals("PICKUP") || p[1].isBlank() || !NUMBER.matcher(p[2]).matches())
            throw new Fail(422, "INVALID_CODE");
        if (!p[1].equals(shopCode)) throw new Fail(422, "SHOP_NOT_MATCH");
        return move(d, p[2], true);
    }

    private synchronized Map<String, Object> changeState(String id, String no, String state) {
        Device d = device(id);
        if (!"called".equals(state) && !"dismissed".equals(state))
            throw new Fail(422, "state must be 'called' or 'dismissed', not '" + state + "'");
        if (find(d.called, no) == null && find(d.history, no) == null) throw new Fail(404, "no pickup number " + no);
        return move(d, no, state.equals("called"));
    }

    private synchronized void clear(String id) {
        Device d = device(id);
        d.called.clear();
        publish(d);
    }

    /** Takes the number out of whichever list holds it (or creates it) and puts it on top of the target list. */
    private Map<String, Object> move(Device d, String no, boolean toCalled) {
        long now = System.currentTimeMillis();
        Pickup p = find(d.called, no);
        if (p == null) p = find(d.history, no);
        if (p == null) p = new Pickup(no, now);
        d.called.remove(p);
        d.history.remove(p);
        if (toCalled) {
            p.calledAt = now;
            p.dismissedAt = 0;
            d.called.add(0, p);
        } else {
            p.dismissedAt = now;
            d.history.add(0, p);
        }
        publish(d);
        return obj("pickup", obj("shopCode", shopCode, "no", p.no, "state", toCalled ? "called" : "dismissed",
                "createdAt", format(p.createdAt), "calledAt", format(p.calledAt), "dismissedAt", format(p.dismissedAt)));
    }

    /** Queued under the lock, so brokers see the lists in the order the changes happened. */
    private void publish(Device d) {
        mqtt.publish("dt/pick/" + d.id + "/current-pickup-list", GSON.toJson(listJson(d, true)),
                "dt/pick/" + d.id + "/history-pickup-list", GSON.toJson(listJson(d, false)));
    }

    private static Map<String, Object> listJson(Device d, boolean current) {
        List<Object> a = new ArrayList<>();
        for (Pickup p : current ? d.called : d.history)
            a.add(obj("no", p.no, "fullNo", p.no, "time", format(current ? p.calledAt : p.dismissedAt)));
        return obj("pickups", a);
    }

    private static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    private Device device(String id) {
        Device d = devices.get(id);
        if (d == null) throw new Fail(404, "unknown device " + id);
        return d;
    }

    private static Pickup find(List<Pickup> list, String no) {
        for (Pickup p : list) if (p.no.equals(no)) return p;
        return null;
    }

    /** UTC, e.g. 2026-12-12T07:05:09.123+0000; 0 means "not set" and gives "". */
    static String format(long millis) {
        if (millis == 0) return "";
        SimpleDateFormat f = new SimpleDateFormat(TIME_FORMAT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** A tiny zip standing in for the .apk when no --apk is given (not installable). */
    private static byte[] generatedApk(String product, String versionName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write(("Stand-in package for " + product + " " + versionName + ", served by the portal stand-in.\n")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
