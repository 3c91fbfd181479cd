/*
 * REST client for the sharing server, built on one private helper, call, that sends a request and
 * turns the answer into JSON or null. Small wrappers then turn that JSON into domain objects.
 * Lists fall back to empty on any failure, single objects to null, and yes/no operations are true
 * only on a 2xx status. NotificationCenter uses events for its poll loop; the other public methods
 * map one-to-one onto folder, invitation, access, resource and quickshare endpoints.
 */
package app.sharing.notification;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import app.sharing.FolderShare;
import app.sharing.Invitee;
import app.sharing.Message;
import app.sharing.ShareableResourceContainer;
import app.sharing.SharedFolderLoader;
import t3.common.account.Account;
import t3.common.account.AccountSession;
import t3.common.http.HttpRequestBuilder;
import t3.common.http.HttpResult;
import t3.common.http.RestClient;
import t3.common.license.store.LicenseStore;
import t3.utils.json.GsonProvider;

/**
 * Client of the team-sharing server (system property "sharing.server.url", default
 * http://127.0.0.1:8766). Each call names the user by the signed-in account's e-mail (or the
 * system user) in the X-User header. Failures are logged and give null, false or an empty list.
 */
public class NotificationUtils {

    /**
     * Passed to withTimeout on every request, including the event poll.
     */
    private static final int TIMEOUT = 30_000;

    /** The user the sharing server knows this client as. */
    public static String currentUser() {
        Account account = AccountSession.getInstance().getAccount();
        // Without a signed-in account, the operating-system user name is used instead.
        return account != null ? account.getEmail() : System.getProperty("user.name");
    }

    /**
     * Sends one request; the answer's JSON on a 2xx status, JsonNull for an empty body, null
     * otherwise.
     */
    private static JsonElement call(String method, String path, JsonElement json) {
        try {
            RestClient client = RestClient.createDefault();
            URI uri = URI.create(System.getProperty("sharing.server.url", "http://127.0.0.1:8766") + path);
            // Any method name not listed is sent as DELETE.
            HttpRequestBuilder request = switch (method) {
                case "GET" -> client.get(uri);
                // POST with no body sends an empty JSON object, which the accept and decline calls
                // rely on; PUT and PATCH pass the body as given.
                case "POST" -> client.postJson(uri, json == null ? new JsonObject() : json);
                case "PUT" -> client.putJson(uri, json);
                case "PATCH" -> client.patchJson(uri, json);
                default -> client.delete(uri);
            };
            // The bearer token is added only when the license store holds an accountToken entry.
            String token = LicenseStore.get("accountToken");
            if (token != null) {
                request.withBearerToken(token);
            }
            HttpResult response = request.withHeader("X-User", currentUser()).withTimeout(TIMEOUT).execute();
            // Integer division groups statuses by hundreds: 204 gives 2 and passes, 404 gives 4
            // and fails.
            if (response.getStatusCode() / 100 != 2) {
                logFailedResponse(response);
                return null;
            }
            // A blank body gives JsonNull rather than null, so a 204 still counts as success for
            // the boolean methods. The object wrappers turn that JsonNull into null.
            return StringUtils.isBlank(response.getBody()) ? JsonNull.INSTANCE : JsonParser.parseString(response.getBody());
        } catch (IOException | RuntimeException e) {
            Logger.warn("Team sharing request {} {} failed: {}", method, path, e.toString());
            return null;
        }
    }

    private static JsonArray array(String path) {
        JsonElement result = call("GET", path, null);
        // A failure or a non-array answer gives an empty array, so list methods return an empty
        // list instead of null.
        return result != null && result.isJsonArray() ? result.getAsJsonArray() : new JsonArray();
    }

    private static SharedFolderLoader folder(JsonElement json) {
        return json != null && json.isJsonObject() ? SharedFolderLoader.fromJsonObject(json.getAsJsonObject()) : null;
    }

    private static ShareableResourceContainer resource(String folderId, JsonElement json) {
        return json != null && json.isJsonObject() ? ShareableResourceContainer.fromJsonObject(folderId, json.getAsJsonObject()) : null;
    }

    private static Message message(JsonElement json) {
        return json != null && json.isJsonObject() ? Message.fromJsonObject(json.getAsJsonObject()) : null;
    }

    /** The events after the given sequence number: {last, events[]}, or null when unreachable. */
    static JsonObject events(long after) {
        JsonElement result = call("GET", "/v1/events?after=" + after, null);
        return result != null && result.isJsonObject() ? result.getAsJsonObject() : null;
    }

    private static void logFailedResponse(HttpResult response) {
        Logger.warn("Status code: {}, body: {}", response.getStatusCode(), response.getBody());
    }

    /**
     * Lists folders from GET /v1/folders; an element that is not an object adds null to the list.
     */
    public static List<SharedFolderLoader> newNotificationList(){
        List<SharedFolderLoader> folders = new ArrayList<>();
        array("/v1/folders").forEach(f -> folders.add(folder(f)));
        return folders;
    }

    /**
     * Fetches one folder by id with GET; gives null on failure.
     */
    public static SharedFolderLoader findInvitee(String id){
        return folder(call("GET", "/v1/folders/" + id, null));
    }

    /**
     * POSTs {name} to /v1/folders and returns the folder object the server answers with.
     */
    public static SharedFolderLoader findInvitation(String name){
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        return folder(call("POST", "/v1/folders", json));
    }

    /**
     * PATCHes {name} onto the given folder and returns the folder object from the answer.
     */
    public static SharedFolderLoader findInvitationByFolder(String folderId, String name){
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        return folder(call("PATCH", "/v1/folders/" + folderId, json));
    }

    public static boolean isFolderShared(String id){
        return false;
    }

    public static boolean isResourceShared(String folderId){
        return false;
    }

    /**
     * Lists invitations as FolderShare objects decoded by Gson; gives an empty list on failure.
     */
    public static List newSharedFolderList(){
        return GsonProvider.getGson().fromJson(array("/v1/invitations"), new TypeToken<List<FolderShare>>() {}.getType());
    }

    public static FolderShare findRecipient(String invitationId){
        JsonElement json = call("GET", "/v1/invitations/" + invitationId, null);
        return json != null && json.isJsonObject() ? GsonProvider.getGson().fromJson(json, FolderShare.class) : null;
    }

    /**
     * POSTs to the invitation's accept endpoint; true on any 2xx answer.
     */
    public static boolean isInviteePending(String invitationId){
        return call("POST", "/v1/invitations/" + invitationId + "/accept", null) != null;
    }

    /**
     * POSTs to the invitation's decline endpoint; true on any 2xx answer.
     */
    public static boolean isInviteeAccepted(String invitationId){
        return call("POST", "/v1/invitations/" + invitationId + "/decline", null) != null;
    }

    /**
     * Reads a folder's access list as Invitee objects, including their accepted flag and name.
     */
    public static List newInviteeList(String id){
        return GsonProvider.getGson().fromJson(array("/v1/folders/" + id + "/access"), new TypeToken<List<Invitee>>() {}.getType());
    }

    /**
     * PUTs the whole list as the folder's access list; true on 2xx.
     */
    public static boolean containsInvitee(String folderId, List invitees){
        return call("PUT", "/v1/folders/" + folderId + "/access", GsonProvider.getGson().toJsonTree(invitees)) != null;
    }

    public static ShareableResourceContainer findFolder(String folderId,String resourceId){
        return resource(folderId, call("GET", "/v1/folders/" + folderId + "/resources/" + resourceId, null));
    }

    /**
     * POSTs the resource's JSON and wraps the answer with the same folderId.
     */
    public static ShareableResourceContainer addFolder(String folderId,ShareableResourceContainer resource){
        return resource(folderId, call("POST", "/v1/folders/" + folderId + "/resources", resource.toJsonObject()));
    }

    public static ShareableResourceContainer updateFolder(String folderId,ShareableResourceContainer resource){
        // The resource must already have an id, since its hex string becomes part of the path.
        return resource(folderId, call("PUT", "/v1/folders/" + folderId + "/resources/" + resource.getId().toHexString(), resource.toJsonObject()));
    }

    public static boolean canEdit(String folderId,String resourceId){
        // DELETEs the resource; true on 2xx.
        return call("DELETE", "/v1/folders/" + folderId + "/resources/" + resourceId, null) != null;
    }

    public static boolean canView(String recipient,String folderId){
        return false;
    }

    public static boolean canShare(String recipient,String folderId){
        return false;
    }

    /**
     * Lists quickshare messages; an element that is not an object adds null to the list.
     */
    public static List newResourceList(){
        List messages = new ArrayList();
        array("/v1/quickshares").forEach(m -> messages.add(message(m)));
        return messages;
    }

    public static boolean isValid(Message message){
        // POSTs the message as a new quickshare; true on 2xx.
        return call("POST", "/v1/quickshares", message.toJsonObject()) != null;
    }

    public static Message findResource(String id){
        return message(call("GET", "/v1/quickshares/" + id, null));
    }

    /**
     * POSTs to the quickshare's accept endpoint and returns the message from the answer, or null.
     */
    public static  Message findResourceById(String id){
        return message(call("POST", "/v1/quickshares/" + id + "/accept", null));
    }

    public static boolean isResourceActive(String id){
        // POSTs to the quickshare's decline endpoint; true on 2xx.
        return call("POST", "/v1/quickshares/" + id + "/decline", null) != null;
    }

}
