package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the licence/account server: answers every request with HTTP 403 and a JSON error,
 * so it grants no sign-in, account licence, trial or registration. Listens on 127.0.0.1; the port
 * is the system property "license.port" (8765 by default, the program's default server URL;
 * 0 picks a free one). Point the program at another port with -Dlicense.server.url.
 */
public final class LicenseServerStandIn {

    private static final byte[] REFUSAL = "{\"error\":\"forbidden\",\"message\":\"This licence server refuses every request.\"}"
            .getBytes(StandardCharsets.UTF_8);

    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    public LicenseServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, REFUSAL.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(REFUSAL);
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int getRequestCount() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        LicenseServerStandIn standIn = new LicenseServerStandIn(Integer.getInteger("license.port", 8765));
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        System.out.println("Licence server stand-in (refuses everything) listening on " + standIn.getUrl());
        new CountDownLatch(1).await();
    }
}
