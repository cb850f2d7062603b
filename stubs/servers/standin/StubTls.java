// Stand-in support (not product code): HTTPS for the local stand-in servers in this folder, which replace servers
// these machines cannot reach (e-Solat, the payment backend, the support server). The app's clients accept only https
// origins, so each stand-in serves TLS on 127.0.0.1 with a self-signed certificate for localhost and 127.0.0.1,
// made once per build, before any test JVM starts, by build/AndroidPrep.java with the JDK's keytool. The test JVM
// trusts it through -Djavax.net.ssl.trustStore pointing at the same file (property stub.tls.store; password "changeit").
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubTls {
    private static final char[] PASSWORD = "changeit".toCharArray();
    public static final String JSON = "application/json; charset=utf-8";

    private StubTls() {}

    /** An HTTPS server on 127.0.0.1 (port 0 = any free port); not started yet. */
    public static HttpsServer server(int port) throws Exception {
        File store = new File(System.getProperty("stub.tls.store", "target/stub-tls.p12"));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, PASSWORD); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return server;
    }

    /** Writes a response with the given status, content type and UTF-8 body. */
    public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
