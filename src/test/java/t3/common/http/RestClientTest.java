/*
 * Starts an HttpServer on a free loopback port that records the method, Content-Type,
 * Authorization header and body of each request into one shared reference, and answers with a JSON
 * object naming the request path. Each test sends one request through RestClient, then checks the
 * HttpResult it got back and the line the server recorded. Because received keeps only the latest
 * request, a test reads it right after its own execute call. The server must be running before uri
 * builds an address, since uri reads the port from it.
 */
package t3.common.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The REST client against a loopback HTTP server that echoes what it was sent.
 */
class RestClientTest {

    private static HttpServer server;
    private static final AtomicReference<String> received = new AtomicReference<>();

    @BeforeAll
    static void start() throws IOException {
        // user.home points at a new empty temporary directory, so code that reads or writes under
        // the home directory does not touch the real one.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        // Port 0 lets the system pick a free port, and uri reads that port back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A header that was not sent is recorded as the text null, and the fields are joined
            // by single spaces, so a GET with no body records "GET null Bearer t " with a trailing
            // space.
            received.set(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + exchange.getRequestHeaders().getFirst("Authorization") + " " + body);
            byte[] answer = "{\"path\":\"%s\"}".formatted(exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // Only the path /missing gets status 404, which lets the POST test show that an error
            // status comes back as a result.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static URI uri(String path) {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    @Test
    void getReturnsStatusHeadersAndBody() throws IOException {
        HttpResult result = RestClient.createDefault().get(uri("/items")).withBearerToken("t").execute();
        assertEquals(200, result.getStatusCode());
        assertEquals("/items", result.parseBodyObject().get("path").getAsString());
        // The lookup uses an uppercase name although the server sent Content-Type, so the test
        // passes only if getHeaderValues matches header names regardless of case.
        assertEquals("application/json", result.getHeaderValues("CONTENT-TYPE").get(0));
        assertEquals("GET null Bearer t ", received.get());
    }

    @Test
    void postJsonSendsTheDocumentAndAnErrorStatusComesBackAsAResult() throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("a", 1);
        HttpResult result = RestClient.createDefault().postJson(uri("/missing"), json).execute();
        assertEquals(404, result.getStatusCode());
        assertEquals("POST application/json null {\"a\":1}", received.get());
    }
}
