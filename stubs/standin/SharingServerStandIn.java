/*
 * Serves the sharing API from in-memory maps. handle reads the X-User header, honours an
 * X-HTTP-Method-Override header, parses the body and passes the path after /v1/ to route. It turns
 * a null result into 404 and a runtime exception or interruption into 400; a request without
 * X-User gets 404. route is synchronized on the instance, and every change that concerns a user
 * goes through notify. notify appends a numbered event and calls notifyAll, so that a GET events
 * call waiting in events wakes up. An events cursor is the count of events already seen, and the
 * reply's last field gives the next cursor.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.bson.types.ObjectId;

/**
 * Stand-in for the team-sharing server, written from what the program's client
 * (app.sharing.notification.NotificationUtils) sends and reads: shared folders with their
 * resources and access lists, invitations and quick shares, all kept in memory, plus events
 * long-polled from /v1/events. The caller is named by the X-User header. Listens on 127.0.0.1;
 * the port is the system property "sharing.port" (8766 by default, the program's default
 * "sharing.server.url"; 0 picks a free one).
 */
public final class SharingServerStandIn {

    private record Event(long seq, String to, JsonObject body) {
    }

    private final HttpServer server;
    /** id -> {id, name, creator, members {email: right}, resources {id: container}} */
    private final Map<String, JsonObject> folders = new LinkedHashMap<>();
    /** id -> {id, folderId, folderName, creator, right, email} */
    private final Map<String, JsonObject> invitations = new LinkedHashMap<>();
    /** id -> {id, name, type, metadata, content, sender, addressees[], createdAt, lockedAt (epoch seconds)} */
    private final Map<String, JsonObject> quickShares = new LinkedHashMap<>();
    private final List<Event> events = new ArrayList<>();

    public SharingServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/v1/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String user = exchange.getRequestHeaders().getFirst("X-User");
        String method = Optional.ofNullable(exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override")).orElse(exchange.getRequestMethod());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        JsonElement answer;
        try {
            answer = user == null ? null : route(method, exchange.getRequestURI().getPath().substring(4).split("/"),
                    exchange.getRequestURI().getQuery(), user, body.isBlank() ? new JsonObject() : JsonParser.parseString(body));
            if (answer == null) {
                status = 404;
                answer = error("not found or not allowed");
            }
        } catch (RuntimeException | InterruptedException e) {
            status = 400;
            answer = error(String.valueOf(e.getMessage()));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject error(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("error", message);
        return json;
    }

    private synchronized JsonElement route(String method, String[] p, String query, String user, JsonElement in) throws InterruptedException {
        String call = method + " " + p[0] + "/" + p.length;
        JsonObject body = in.isJsonObject() ? in.getAsJsonObject() : null;
        switch (call) {
            case "GET events/1":
                return events(user, Long.parseLong(query.substring(query.indexOf('=') + 1)));
            case "GET folders/1": {
                JsonArray list = new JsonArray();
                folders.values().stream().filter(f -> right(f, user) != null).forEach(f -> list.add(folderJson(f, user)));
                return list;
            }
            case "POST folders/1": {
                JsonObject folder = new JsonObject();
                folder.addProperty("id", new ObjectId().toHexString());
                folder.addProperty("name", body.get("name").getAsString());
                folder.addProperty("creator", user);
                folder.add("members", new JsonObject());
                folder.getAsJsonObject("members").addProperty(user, "ADMIN");
                folder.add("resources", new JsonObject());
                folders.put(folder.get("id").getAsString(), folder);
                notify(user, "NEW", "FOLDER", folderEvent(folder));
                return folderJson(folder, user);
            }
            case "GET quickshares/1": {
                JsonArray list = new JsonArray();
                quickShares.values().stream().filter(q -> q.getAsJsonArray("addressees").contains(new JsonPrimitive(user))).forEach(list::add);
                return list;
            }
            case "POST quickshares/1": {
                JsonObject share = body.deepCopy();
                share.addProperty("id", new ObjectId().toHexString());
                share.addProperty("sender", user);
                // dates the client sent are kept; what it did not send is stamped now, as a server stamps what it stores
                long now = System.currentTimeMillis() / 1000;
                if (!share.has("createdAt")) {
                    share.addProperty("createdAt", now);
                }
                if (!share.has("lockedAt")) {
                    share.addProperty("lockedAt", now);
                }
                quickShares.put(share.get("id").getAsString(), share);
                JsonObject event = new JsonObject();
                event.addProperty("resourceId", share.get("id").getAsString());
                event.add("resourceName", share.get("name"));
                event.add("resourceType", share.get("type"));
                event.addProperty("sender", user);
                share.getAsJsonArray("addressees").forEach(a -> notify(a.getAsString(), "NEW", "QUICKSHARE", event));
                return share;
            }
            case "GET invitations/1": {
                JsonArray list = new JsonArray();
                invitations.values().stream().filter(i -> user.equals(i.get("email").getAsString())).forEach(list::add);
                return list;
            }
            default:
                break;
        }
        if (p[0].equals("invitations")) {
            JsonObject invitation = invitations.get(p[1]);
            if (invitation == null || !user.equals(invitation.get("email").getAsString())) {
                return null;
            }
            if (method.equals("GET")) {
                return invitation;
            }
            invitations.remove(p[1]);
            JsonObject folder = folders.get(invitation.get("folderId").getAsString());
            if (p[2].equals("accept") && folder != null) {
                folder.getAsJsonObject("members").add(user, invitation.get("right"));
                JsonObject event = folderEvent(folder);
                event.addProperty("invited", user);
                notify(invitation.get("creator").getAsString(), "ACCEPTED", "INVITATION", event);
                notify(user, "NEW", "FOLDER", folderEvent(folder));
            }
            return new JsonObject();
        }
        if (p[0].equals("quickshares")) {
            JsonObject share = quickShares.get(p[1]);
            if (share == null || !share.getAsJsonArray("addressees").contains(new JsonPrimitive(user))) {
                return null;
            }
            if (method.equals("GET")) {
                return share;
            }
            share.getAsJsonArray("addressees").remove(new JsonPrimitive(user));
            if (share.getAsJsonArray("addressees").isEmpty()) {
                quickShares.remove(p[1]);
            }
            if (p[2].equals("accept")) {
                JsonObject event = new JsonObject();
                event.addProperty("user", user);
                event.add("resourceName", share.get("name"));
                notify(share.get("sender").getAsString(), "ACCEPTED", "QUICKSHARE", event);
                return share;
            }
            return new JsonObject();
        }
        JsonObject folder = folders.get(p[1]);
        String right = folder == null ? null : right(folder, user);
        if (right == null) {
            return null;
        }
        boolean admin = right.equals("ADMIN");
        boolean writable = !right.equals("READONLY");
        JsonObject resources = folder.getAsJsonObject("resources");
        switch (call) {
            case "GET folders/2":
                return folderJson(folder, user);
            case "PATCH folders/2":
                if (!admin) {
                    return null;
                }
                folder.add("name", body.get("name"));
                notifyMembers(folder, "CHANGED", "FOLDER", folderEvent(folder));
                return folderJson(folder, user);
            case "GET folders/3":
                return access(folder);
            case "PUT folders/3":
                return admin && setAccess(folder, in.getAsJsonArray(), user) ? new JsonObject() : null;
            case "POST folders/3": {
                if (!writable) {
                    return null;
                }
                JsonObject resource = body.deepCopy();
                resource.addProperty("id", new ObjectId().toHexString());
                resource.addProperty("creator", user);
                resources.add(resource.get("id").getAsString(), resource);
                notifyMembers(folder, "NEW", "RESOURCE", resourceEvent(folder, resource));
                return resource;
            }
            case "GET folders/4":
                return resources.get(p[3]);
            case "PUT folders/4":
            case "DELETE folders/4": {
                JsonObject resource = resources.has(p[3]) ? resources.getAsJsonObject(p[3]) : null;
                if (!writable || resource == null) {
                    return null;
                }
                if (method.equals("DELETE")) {
                    resources.remove(p[3]);
                    notifyMembers(folder, "DELETED", "RESOURCE", resourceEvent(folder, resource));
                    return new JsonObject();
                }
                body.entrySet().forEach(e -> resource.add(e.getKey(), e.getValue()));
                resource.addProperty("version", resource.has("version") ? resource.get("version").getAsLong() + 1 : 1);
                notifyMembers(folder, "CHANGED", "RESOURCE", resourceEvent(folder, resource));
                return resource;
            }
            default:
                return null;
        }
    }

    private static String right(JsonObject folder, String user) {
        JsonElement right = folder.getAsJsonObject("members").get(user);
        return right == null ? null : right.getAsString();
    }

    private static JsonObject folderJson(JsonObject folder, String user) {
        JsonObject json = new JsonObject();
        json.add("id", folder.get("id"));
        json.add("name", folder.get("name"));
        json.add("creator", folder.get("creator"));
        json.addProperty("permission", right(folder, user));
        JsonArray resources = new JsonArray();
        folder.getAsJsonObject("resources").entrySet().forEach(e -> resources.add(e.getValue()));
        json.add("resources", resources);
        return json;
    }

    private JsonArray access(JsonObject folder) {
        JsonArray list = new JsonArray();
        folder.getAsJsonObject("members").entrySet().forEach(m -> list.add(invitee(m.getKey(), m.getValue().getAsString(), true)));
        invitations.values().stream().filter(i -> i.get("folderId").equals(folder.get("id")))
                .forEach(i -> list.add(invitee(i.get("email").getAsString(), i.get("right").getAsString(), false)));
        return list;
    }

    private static JsonObject invitee(String email, String right, boolean accepted) {
        JsonObject json = new JsonObject();
        json.addProperty("email", email);
        json.addProperty("right", right);
        json.addProperty("accepted", accepted);
        json.addProperty("name", "");
        return json;
    }

    /** Replaces the access list: members keep or change their right, others are invited, the rest lose access. */
    private boolean setAccess(JsonObject folder, JsonArray list, String user) {
        Map<String, String> wanted = new LinkedHashMap<>();
        list.forEach(e -> wanted.put(e.getAsJsonObject().get("email").getAsString(), e.getAsJsonObject().get("right").getAsString()));
        JsonObject members = folder.getAsJsonObject("members");
        if (!wanted.containsValue("ADMIN") || wanted.keySet().stream().noneMatch(e -> "ADMIN".equals(wanted.get(e)) && members.has(e))) {
            return false;
        }
        new ArrayList<>(members.keySet()).stream().filter(m -> !wanted.containsKey(m)).forEach(m -> {
            members.remove(m);
            notify(m, "DELETED", "FOLDER", folderEvent(folder));
        });
        invitations.values().removeIf(i -> i.get("folderId").equals(folder.get("id")) && !wanted.containsKey(i.get("email").getAsString()));
        wanted.forEach((email, right) -> {
            if (members.has(email)) {
                members.addProperty(email, right);
                return;
            }
            Optional<JsonObject> pending = invitations.values().stream()
                    .filter(i -> i.get("folderId").equals(folder.get("id")) && i.get("email").getAsString().equals(email)).findFirst();
            if (pending.isPresent()) {
                pending.get().addProperty("right", right);
                return;
            }
            JsonObject invitation = new JsonObject();
            invitation.addProperty("id", new ObjectId().toHexString());
            invitation.add("folderId", folder.get("id"));
            invitation.add("folderName", folder.get("name"));
            invitation.addProperty("creator", user);
            invitation.addProperty("right", right);
            invitation.addProperty("email", email);
            invitations.put(invitation.get("id").getAsString(), invitation);
            JsonObject event = folderEvent(folder);
            event.add("invitationId", invitation.get("id"));
            event.addProperty("inviter", user);
            notify(email, "NEW", "INVITATION", event);
        });
        notifyMembers(folder, "CHANGED", "FOLDER", folderEvent(folder));
        return true;
    }

    private static JsonObject folderEvent(JsonObject folder) {
        JsonObject event = new JsonObject();
        event.add("folderId", folder.get("id"));
        event.add("folderName", folder.get("name"));
        return event;
    }

    private static JsonObject resourceEvent(JsonObject folder, JsonObject resource) {
        JsonObject event = folderEvent(folder);
        event.add("resourceId", resource.get("id"));
        event.add("resourceName", resource.get("name"));
        event.add("resourceType", resource.get("type"));
        return event;
    }

    private void notifyMembers(JsonObject folder, String type, String objectType, JsonObject body) {
        folder.getAsJsonObject("members").keySet().forEach(m -> notify(m, type, objectType, body));
    }

    private void notify(String to, String type, String objectType, JsonObject body) {
        JsonObject event = body.deepCopy();
        event.addProperty("type", type);
        event.addProperty("objectType", objectType);
        events.add(new Event(events.size() + 1, to, event));
        notifyAll();
    }

    /** The caller's events after the given number, waiting up to 20 s for one; a cursor from before a restart starts anew. */
    private JsonObject events(String user, long after) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        JsonArray list = new JsonArray();
        while (after >= 0 && after <= events.size() && list.isEmpty() && System.currentTimeMillis() < end) {
            events.stream().skip(after).filter(e -> e.to().equals(user)).forEach(e -> list.add(e.body()));
            if (list.isEmpty()) {
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("last", events.size());
        answer.add("events", list);
        return answer;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        SharingServerStandIn standIn = new SharingServerStandIn(Integer.getInteger("sharing.port", 8766));
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        System.out.println("Team-sharing server stand-in listening on " + standIn.getUrl());
        new CountDownLatch(1).await();
    }
}
