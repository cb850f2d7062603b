/*
 * Stand-in for the app's payment backend (the billing service behind ToyyibPay and PayPal
 * contributions) that platform/payment/ToyyibPayPaymentClient calls at the origin set in
 * tazaprayer.payment.origin. It replaces that server on this machine and always answers unpaid:
 * the config is in sandbox mode, a created contribution stays PENDING with a sandbox checkout URL,
 * recovery finds it still PENDING, and no receipt is ever issued.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PaymentBackend {
    static final String DISCLOSURE = "support-v3-toyyibpay-hibah-2026-09-29";
    private static final Pattern TOKEN = Pattern.compile("[a-f0-9]{64}");
    private static final Pattern PATH = Pattern.compile("/v1/contributions(?:/(tp_[a-f0-9]{24})(/receipt(?:/email)?)?)?");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Contribution> BY_REFERENCE = new ConcurrentHashMap<>();
    private static final Map<String, Contribution> BY_IDEMPOTENCY_KEY = new ConcurrentHashMap<>();

    private record Contribution(String reference, String recoveryToken, String request, String purpose,
                                long amountMinor, String gateway, Instant createdAt, String checkoutUrl) {
    }

    private PaymentBackend() {
    }

    public static HttpsServer start(int port) throws Exception {
        HttpsServer server = StubTls.server(port);
        server.createContext("/v1/config", exchange -> handle(exchange, () -> {
            if (!exchange.getRequestMethod().equals("GET")) return error(exchange, 405, "method_not_allowed");
            send(exchange, 200, config());
            return null;
        }));
        server.createContext("/v1/contributions", exchange -> handle(exchange, () -> contributions(exchange)));
        server.start();
        return server;
    }

    private static Map<String, Object> config() {
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("provider", "TOYYIBPAY");
        config.put("currency", "MYR");
        config.put("disclosure_version", DISCLOSURE);
        config.put("mode", "sandbox");
        config.put("test_mode", true);
        config.put("live_collection_enabled", false);
        config.put("receipts_enabled", true);
        config.put("receipt_email_enabled", true);
        config.put("tax_deductible_receipts_enabled", false);
        List<Object> purposes = new ArrayList<>();
        for (String purpose : List.of("OPERATIONAL_DONATION", "DEVELOPER_HIBAH")) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("purpose", purpose);
            item.put("enabled", true);
            item.put("recipient", recipient(purpose));
            purposes.add(item);
        }
        config.put("purposes", purposes);
        Map<String, Object> paypal = new LinkedHashMap<>();
        paypal.put("gateway", "PAYPAL");
        paypal.put("enabled", true);
        paypal.put("purposes", Map.of("OPERATIONAL_DONATION", true, "DEVELOPER_HIBAH", true));
        config.put("gateways", List.of(paypal));
        return config;
    }

    private static Map<String, Object> recipient(String purpose) {
        Map<String, Object> recipient = new LinkedHashMap<>();
        boolean operations = purpose.equals("OPERATIONAL_DONATION");
        recipient.put("id", operations ? "standin-operations" : "standin-developer");
        recipient.put("name", operations ? "Stand-in operations recipient" : "Stand-in developer recipient");
        recipient.put("entity", null);
        return recipient;
    }

    private static Object contributions(HttpExchange exchange) throws IOException {
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        if (!path.matches()) return error(exchange, 404, "not_found");
        String method = exchange.getRequestMethod();
        String token = exchange.getRequestHeaders().getFirst("X-Recovery-Token");
        if (path.group(1) == null) {
            if (!method.equals("POST")) return error(exchange, 405, "method_not_allowed");
            return create(exchange, token, exchange.getRequestHeaders().getFirst("Idempotency-Key"));
        }
        Contribution contribution = BY_REFERENCE.get(path.group(1));
        if (contribution == null) return error(exchange, 404, "unknown_reference");
        if (!contribution.recoveryToken().equals(token)) return error(exchange, 403, "invalid_recovery_token");
        String rest = path.group(2);
        if (rest == null && method.equals("GET")) {
            send(exchange, 200, result(contribution, "EXISTING"));
        } else if ("/receipt".equals(rest) && method.equals("GET") || "/receipt/email".equals(rest) && method.equals("POST")) {
            // Nothing here is ever paid, so there is never a receipt to download or e-mail.
            error(exchange, 409, "receipt_not_available");
        } else {
            error(exchange, 405, "method_not_allowed");
        }
        return null;
    }

    private static Object create(HttpExchange exchange, String token, String key) throws IOException {
        if (token == null || key == null || !TOKEN.matcher(token).matches() || !TOKEN.matcher(key).matches()) {
            return error(exchange, 400, "invalid_tokens");
        }
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<?, ?> body = parseObject(text);
        if (body == null) return error(exchange, 400, "invalid_json");
        if (!DISCLOSURE.equals(body.get("disclosure_version"))) return error(exchange, 409, "disclosure_changed");
        Object purpose = body.get("purpose");
        Object amount = body.get("amount_minor");
        Object gateway = body.containsKey("gateway") ? body.get("gateway") : "TOYYIBPAY";
        Map<?, ?> contributor = body.get("contributor") instanceof Map<?, ?> map ? map : Map.of();
        if (!List.of("OPERATIONAL_DONATION", "DEVELOPER_HIBAH").contains(purpose)
                || !(amount instanceof Long minor) || minor < 100 || minor > 100_000
                || !"MYR".equals(body.get("currency"))
                || !List.of("ms", "en").contains(body.get("locale"))
                || !List.of("TOYYIBPAY", "PAYPAL").contains(gateway)
                || !(contributor.get("name") instanceof String name) || name.isBlank()
                || !(contributor.get("email") instanceof String email) || !email.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) {
            return error(exchange, 400, "invalid_contribution");
        }
        String request = token + "|" + toJson(body);
        Contribution existing = BY_IDEMPOTENCY_KEY.get(key);
        if (existing != null) {
            if (!existing.request().equals(request)) return error(exchange, 409, "idempotency_conflict");
            send(exchange, 200, result(existing, "EXISTING"));
            return null;
        }
        String reference = "tp_" + hex(12);
        String checkout = gateway.equals("PAYPAL")
                ? "https://www.sandbox.paypal.com/checkoutnow?token=SANDBOX" + hex(6).toUpperCase()
                : "https://dev.toyyibpay.com/" + hex(4);
        Contribution contribution = new Contribution(reference, token, request, (String) purpose, minor,
                (String) gateway, Instant.now().truncatedTo(ChronoUnit.SECONDS), checkout);
        if (BY_IDEMPOTENCY_KEY.putIfAbsent(key, contribution) != null) return error(exchange, 409, "idempotency_conflict");
        BY_REFERENCE.put(reference, contribution);
        send(exchange, 201, result(contribution, "CREATED"));
        return null;
    }

    private static Map<String, Object> result(Contribution contribution, String creationState) {
        Map<?, ?> recipient = recipient(contribution.purpose());
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("contribution_type", contribution.purpose());
        record.put("ledger_category", contribution.purpose());
        record.put("amount_minor", contribution.amountMinor());
        record.put("currency", "MYR");
        record.put("created_at", contribution.createdAt().toString());
        record.put("received_at", null);
        record.put("transaction_reference", contribution.reference());
        record.put("gateway_reference", null);
        record.put("recipient_id", recipient.get("id"));
        record.put("recipient_name", recipient.get("name"));
        record.put("recipient_entity", recipient.get("entity"));
        record.put("status", "PENDING");
        record.put("gateway", contribution.gateway());
        record.put("fee_minor", null);
        record.put("net_minor", null);
        record.put("disclosure_version", DISCLOSURE);
        record.put("refund_reference", null);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("mode", "sandbox");
        result.put("creation_state", creationState);
        result.put("checkout_url", contribution.checkoutUrl());
        result.put("receipt", null);
        result.put("record", record);
        return result;
    }

    private static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        StringBuilder text = new StringBuilder();
        for (byte b : value) text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }

    // Shared by the stand-ins: request handling and a small JSON reader and writer.

    interface Handler {
        Object run() throws IOException;
    }

    static void handle(HttpExchange exchange, Handler handler) throws IOException {
        try {
            handler.run();
        } catch (RuntimeException failure) {
            error(exchange, 500, "internal_error");
        } finally {
            exchange.close();
        }
    }

    static Object error(HttpExchange exchange, int status, String code) throws IOException {
        send(exchange, status, Map.of("error", code));
        return null;
    }

    static void send(HttpExchange exchange, int status, Object body) throws IOException {
        StubTls.send(exchange, status, StubTls.JSON, toJson(body));
    }

    static String toJson(Object value) {
        if (value == null) return "null";
        if (value instanceof String text) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : text.toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            return out.append('"').toString();
        }
        if (value instanceof Map<?, ?> map) {
            List<String> items = new ArrayList<>();
            map.forEach((k, v) -> items.add(toJson(String.valueOf(k)) + ":" + toJson(v)));
            return "{" + String.join(",", items) + "}";
        }
        if (value instanceof List<?> list) {
            List<String> items = new ArrayList<>();
            list.forEach(v -> items.add(toJson(v)));
            return "[" + String.join(",", items) + "]";
        }
        return String.valueOf(value);
    }

    /** The JSON object in text, or null when text is not one. Whole numbers read as Long. */
    static Map<?, ?> parseObject(String text) {
        try {
            JsonReader reader = new JsonReader(text);
            Object value = reader.value();
            reader.skipSpace();
            return reader.at == text.length() && value instanceof Map<?, ?> map ? map : null;
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    private static final class JsonReader {
        private final String text;
        private int at;

        JsonReader(String text) {
            this.text = text;
        }

        void skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        private boolean take(char c) {
            skipSpace();
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!take(c)) throw new IllegalArgumentException("expected " + c + " at " + at);
        }

        Object value() {
            skipSpace();
            char c = text.charAt(at);
            if (c == '{') {
                at++;
                Map<String, Object> map = new LinkedHashMap<>();
                if (take('}')) return map;
                do {
                    skipSpace();
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (take(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                at++;
                List<Object> list = new ArrayList<>();
                if (take(']')) return list;
                do list.add(value()); while (take(','));
                expect(']');
                return list;
            }
            if (c == '"') return string();
            for (String word : List.of("true", "false", "null")) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            String number = text.substring(start, at);
            return number.matches("-?[0-9]+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String string() {
            if (text.charAt(at) != '"') throw new IllegalArgumentException("expected string at " + at);
            at++;
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = text.charAt(at++);
                if (c == '"') return out.toString();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = text.charAt(at++);
                switch (e) {
                    case 'n' -> out.append('\n');
                    case 't' -> out.append('\t');
                    case 'r' -> out.append('\r');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'u' -> {
                        out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                        at += 4;
                    }
                    default -> out.append(e);
                }
            }
        }
    }
}
