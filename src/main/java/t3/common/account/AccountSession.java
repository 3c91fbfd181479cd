package t3.common.account;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

import t3.common.http.HttpResult;
import t3.common.http.RestClient;
import t3.common.license.account.LicenseCheck;
import t3.common.license.store.LicenseStore;

/**
 * The sign-in to the licence/account server. The signed-in account and its token are kept in the
 * licence store, so every instance sees the same session.
 */
public class AccountSession {

    private static final AccountSession INSTANCE = new AccountSession();
    private static final Duration SIGN_IN_TIME = Duration.ofMinutes(5);

    public static AccountSession getInstance() {
        return INSTANCE;
    }

    /**
     * The signed-in account, or null.
     */
    public Account getAccount() {
        String email = LicenseStore.get("accountEmail");
        return email == null ? null : new Account(email, LicenseStore.get("accountUser"));
    }

    public void signOut() {
        LicenseStore.set("accountToken", null);
        LicenseStore.set("accountEmail", null);
        LicenseStore.set("accountUser", null);
        LicenseCheck.getInstance().refresh();
    }

    /**
     * Signs in through the browser for the caller's sign-in attempt: the server opens a sign-in
     * ({id, loginUrl}), the browser shows its page and the server is polled (202 while waiting)
     * until it answers {token, email, userName}. Completes exceptionally on a refusal or after
     * five minutes.
     */
    public CompletableFuture<Void> authenticate(ConnectionInfo attempt) {
        return CompletableFuture.runAsync(() -> {
            try {
                JsonObject login = accepted(LicenseCheck.authorized(RestClient.createDefault().post(LicenseCheck.serverUri("/v1/login"))).execute());
                String url = login.get("loginUrl").getAsString();
                Display.getDefault().asyncExec(() -> Program.launch(url));
                String poll = "/v1/login/" + URLEncoder.encode(login.get("id").getAsString(), StandardCharsets.UTF_8);
                for (Instant end = Instant.now().plus(SIGN_IN_TIME); Instant.now().isBefore(end); ) {
                    Thread.sleep(2500);
                    HttpResult result = RestClient.createDefault().get(LicenseCheck.serverUri(poll)).execute();
                    if (result.getStatusCode() != 202) {
                        JsonObject account = accepted(result);
                        LicenseStore.set("accountToken", account.get("token").getAsString());
                        LicenseStore.set("accountEmail", account.get("email").getAsString());
                        LicenseStore.set("accountUser", account.get("userName").getAsString());
                        LicenseCheck.getInstance().refresh();
                        return;
                    }
                }
                throw new IOException("The sign-in was not completed in time");
            } catch (IOException | InterruptedException e) {
                throw new CompletionException(e);
            }
        });
    }

    private static JsonObject accepted(HttpResult result) throws IOException {
        if (result.getStatusCode() != 200) {
            throw new IOException("The account server refused: HTTP " + result.getStatusCode() + " " + result.getBody());
        }
        return result.parseBodyObject();
    }
}
