package t3.common.account;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import t3.common.http.HttpResult;
import t3.common.http.RestClient;
import t3.common.license.account.LicenseCheck;
import t3.common.license.store.LicenseStore;

/**
 * One sign-in attempt to the account server; the browser sign-in and the login code the browser
 * shows belong to the same attempt.
 */
public class ConnectionInfo {

    /**
     * Signs in with the code the browser showed: the server answers {token, email, userName}.
     * Completes exceptionally when the server refuses the code.
     */
    public CompletableFuture<Void> signInWithCode(String code) {
        return CompletableFuture.runAsync(() -> {
            try {
                JsonObject request = new JsonObject();
                request.addProperty("code", code);
                HttpResult result = LicenseCheck.authorized(RestClient.createDefault().postJson(LicenseCheck.serverUri("/v1/login/code"), request)).execute();
                if (result.getStatusCode() != 200) {
                    throw new IOException("The account server refused the login code: HTTP " + result.getStatusCode() + " " + result.getBody());
                }
                JsonObject account = result.parseBodyObject();
                LicenseStore.set("accountToken", account.get("token").getAsString());
                LicenseStore.set("accountEmail", account.get("email").getAsString());
                LicenseStore.set("accountUser", account.get("userName").getAsString());
                LicenseCheck.getInstance().refresh();
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }
}
