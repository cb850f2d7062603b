/*
 * Stand-in for the app's support server, which platform/support/SupportApi calls at the origin set
 * in tazaprayer.support.origin. It replaces that server on this machine: it validates contact
 * messages and crash reports, keeps the accepted ones in MESSAGES and CRASH_REPORTS, and refuses
 * the rest with HTTP 400 (for example a message without a valid e-mail address).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SupportServer {
    public static final List<Map<?, ?>> MESSAGES = new CopyOnWriteArrayList<>();
    public static final List<Map<?, ?>> CRASH_REPORTS = new CopyOnWriteArrayList<>();

    private SupportServer() {
    }

    public static HttpsServer start(int port) throws Exception {
        HttpsServer server = StubTls.server(port);
        server.createContext("/v1/contact", exchange -> PaymentBackend.handle(exchange,
                () -> receive(exchange, Map.of("subject", 200, "message", 10_000, "app_version", 64), MESSAGES)));
        server.createContext("/v1/crash-reports", exchange -> PaymentBackend.handle(exchange,
                () -> receive(exchange, Map.of("report", 200_000, "app_version", 64), CRASH_REPORTS)));
        server.start();
        return server;
    }

    /** Keeps a body with a name, a valid e-mail and each required text non-blank within its limit. */
    private static Object receive(HttpExchange exchange, Map<String, Integer> required, List<Map<?, ?>> kept)
            throws IOException {
        if (!exchange.getRequestURI().getPath().equals(exchange.getHttpContext().getPath())) {
            return PaymentBackend.error(exchange, 404, "not_found");
        }
        if (!exchange.getRequestMethod().equals("POST")) return PaymentBackend.error(exchange, 405, "method_not_allowed");
        Map<?, ?> body = PaymentBackend.parseObject(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (body == null) return PaymentBackend.error(exchange, 400, "invalid_json");
        if (!(body.get("name") instanceof String name) || name.length() > 120) {
            return PaymentBackend.error(exchange, 400, "invalid_name");
        }
        if (!(body.get("email") instanceof String email) || email.length() > 254
                || !email.trim().matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) {
            return PaymentBackend.error(exchange, 400, "invalid_email");
        }
        for (Map.Entry<String, Integer> field : required.entrySet()) {
            if (!(body.get(field.getKey()) instanceof String value) || value.isBlank() || value.length() > field.getValue()) {
                return PaymentBackend.error(exchange, 400, "invalid_" + field.getKey());
            }
        }
        kept.add(body);
        PaymentBackend.send(exchange, 201, Map.of("id", UUID.randomUUID().toString()));
        return null;
    }
}
