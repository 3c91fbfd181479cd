/*
 * Replies to every completion request with a fixed db.<name>.find({}) line, taking the name from
 * the prompt or using "collection" when none matches, and echoes the request's model. Nothing else
 * in the request is read.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the AI completion service used by the AI helper: POST /v1/completions answers one
 * choice that finds all documents of the first collection named in the prompt
 * ("Collection: 'name'"). Listens on 127.0.0.1; the port is the system property "ai.port" (8767
 * by default, the program's default "ai.server.url"; 0 picks a free one).
 */
public final class AiCompletionStandIn {

    private static final Pattern COLLECTION = Pattern.compile("Collection: '([^']*)'");

    private final HttpServer server;

    public AiCompletionStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/completions", exchange -> {
            JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            Matcher collection = COLLECTION.matcher(request.has("prompt") ? request.get("prompt").getAsString() : "");
            JsonObject choice = new JsonObject();
            choice.addProperty("text", "\ndb." + (collection.find() ? collection.group(1) : "collection") + ".find({})");
            choice.addProperty("index", 0);
            choice.addProperty("finish_reason", "stop");
            JsonObject answer = new JsonObject();
            answer.addProperty("id", "cmpl-standin");
            answer.addProperty("object", "text_completion");
            answer.addProperty("created", System.currentTimeMillis() / 1000);
            answer.add("model", request.get("model"));
            answer.add("choices", new JsonArray());
            answer.getAsJsonArray("choices").add(choice);
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(bytes);
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        AiCompletionStandIn standIn = new AiCompletionStandIn(Integer.getInteger("ai.port", 8767));
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        System.out.println("AI completion stand-in listening on " + standIn.getUrl());
        new CountDownLatch(1).await();
    }
}
