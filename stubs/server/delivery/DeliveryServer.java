// Stand-in for the delivery server at wap.delivery.example, which can't be had here. It serves
// POST /meidian/pssendmsg.php over HTTPS on 127.0.0.1:443 with a certificate for that name
// (stubs/server/delivery.p12), keeps and prints each position report, and answers with how many it
// holds and whose report this was. Start it alone from the repo root:
//   java stubs/server/delivery/DeliveryServer.java
package delivery;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DeliveryServer {
    private static final Pattern UID = Pattern.compile("\"uid\"\\s*:\\s*\"([^\"]*)\"");
    private final List<String> reports = new ArrayList<>();
    private HttpsServer server;

    public static void main(String[] args) throws Exception {
        new DeliveryServer().start();
        System.out.println("delivery server stand-in on https://wap.delivery.example (127.0.0.1:443)");
    }

    public void start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/server/delivery.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The reports received so far, each the request body as sent. */
    public synchronized List<String> reports() {
        return new ArrayList<>(reports);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"/meidian/pssendmsg.php".equals(exchange.getRequestURI().getPath())
                || !"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 404, "{\"code\":404}");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int count;
        synchronized (this) {
            reports.add(body);
            count = reports.size();
        }
        System.out.println("delivery server: report " + count + ": " + body);
        Matcher uid = UID.matcher(body);
        reply(exchange, 200, "{\"code\":0,\"count\":" + count + ",\"uid\":\"" + (uid.find() ? uid.group(1) : "") + "\"}");
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
