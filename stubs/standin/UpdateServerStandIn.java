package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the update server: GET /latest answers, as plain text, the version set by the
 * system property "update.latest" (1.0.0 by default). Listens on 127.0.0.1; the port is the system
 * property "update.port" (8768 by default, the program's default "update.server.url").
 */
public final class UpdateServerStandIn {

    public static void main(String[] args) throws IOException, InterruptedException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("update.port", 8768)), 0);
        byte[] latest = System.getProperty("update.latest", "1.0.0").getBytes(StandardCharsets.UTF_8);
        server.createContext("/latest", exchange -> {
            exchange.sendResponseHeaders(200, latest.length);
            exchange.getResponseBody().write(latest);
            exchange.close();
        });
        server.start();
        System.out.println("Update server stand-in listening on " + server.getAddress());
        new CountDownLatch(1).await();
    }
}
