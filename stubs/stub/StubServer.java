/*
 * Stand-in for the servers the app calls, which cannot be had here: the subscription API
 * (api.example and www.payments.example, /api/gov13), the plan list (app-server.example,
 * /sompricingauto.php, from stubs/plans.json) and the notice audio (answered 404). One HTTPS
 * server on 127.0.0.1:443; stubs/hosts and the trust store stubs/stub.p12, handed to the JVM,
 * point the app's URLs at it. Being a billing service's stand-in, it answers every number unpaid
 * unless a test marks it paid with markPaid.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static final char[] PASSWORD = "stubpass".toCharArray();
    private static final long DAY = 24L * 60 * 60 * 1000;
    /** Paid numbers (digits only) -> {plan, expiry in ms, time paid in ms}. */
    private static final Map<String, Object[]> paid = new ConcurrentHashMap<>();
    private static HttpsServer server;

    /** The body /sompricingauto.php answers; null answers 500. */
    public static volatile String plans;

    private StubServer() {}

    public static synchronized void start() throws Exception {
        if (server != null) return;
        if (plans == null) plans = new String(Files.readAllBytes(Paths.get("stubs/plans.json")), StandardCharsets.UTF_8);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/stub.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/gov13", ex -> answer(ex, 200, status(ex.getRequestURI().getRawQuery())));
        server.createContext("/sompricingauto.php", ex -> {
            String body = plans;
            answer(ex, body == null ? 500 : 200, body == null ? "{}" : body);
        });
        server.createContext("/", ex -> answer(ex, 404, "{}"));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Marks a number paid for a plan, for the given days from now. */
    public static void markPaid(String number, String plan, int days) {
        long now = System.currentTimeMillis();
        paid.put(digits(number), new Object[] {plan, now + days * DAY, now});
    }

    public static void clearPaid() {
        paid.clear();
    }

    /** The number as the callers send it, with or without a leading '+' (sent unencoded). */
    private static String digits(String number) {
        return number.replace("+", "").trim();
    }

    private static String status(String query) {
        String number = "";
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith("number=")) number = digits(pair.substring(7));
        }
        if (!number.matches("\\d{7,15}")) return "{\"success\":false}";
        Object[] p = paid.get(number);
        long now = System.currentTimeMillis();
        if (p == null || (long) p[1] <= now) return "{\"success\":true,\"status\":\"expired\",\"remaining_days\":0}";
        long days = ((long) p[1] - now + DAY - 1) / DAY;
        return "{\"success\":true,\"status\":\"active\",\"expires_at\":\"" + iso((long) p[1])
                + "\",\"remaining_days\":" + days + ",\"last_package\":\"" + p[0]
                + "\",\"last_expiration_update\":\"" + iso((long) p[2]) + "\"}";
    }

    private static String iso(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
