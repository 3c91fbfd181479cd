package t3.common.license.account;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.common.http.HttpRequestBuilder;
import t3.common.http.HttpResult;
import t3.common.http.RestClient;
import t3.common.license.License;
import t3.common.license.NoLicense;
import t3.common.license.store.LicenseStore;
import t3.common.license.trial.TrialLicense;
import t3.utils.AppInfo;

/**
 * Asks the licence/account server for the account licence, trial and usage token of this user,
 * at start and then daily. The server URL is the system property "license.server.url"
 * (default http://127.0.0.1:8765). A refusal leaves no licence and no trial.
 */
public final class LicenseCheck {

    private static final LicenseCheck INSTANCE = new LicenseCheck();
    private static final Duration CHECK_INTERVAL = Duration.ofDays(1);
    private static final int TIMEOUT = 30_000;

    private volatile JsonObject answer = new JsonObject();
    private volatile Instant lastCheck;
    private int checkDelay;
    private Timer timer;

    private LicenseCheck() {
    }

    public static LicenseCheck getInstance() {
        return INSTANCE;
    }

    public static URI serverUri(String path) {
        return URI.create(System.getProperty("license.server.url", "http://127.0.0.1:8765") + path);
    }

    /**
     * Adds the signed-in account's token, if any.
     */
    public static HttpRequestBuilder authorized(HttpRequestBuilder request) {
        String token = LicenseStore.get("accountToken");
        return token == null ? request.withTimeout(TIMEOUT) : request.withTimeout(TIMEOUT).withBearerToken(token);
    }

    public void setCheckDelay(int millis) {
        checkDelay = millis;
    }

    /**
     * Starts the periodic check on the UI thread; the licence is re-evaluated there after each check.
     */
    public synchronized void start() {
        if (timer != null) {
            return;
        }
        Display display = Display.getCurrent();
        timer = new Timer("License check", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                refresh();
                if (display != null && !display.isDisposed()) {
                    display.asyncExec(AppInfo::refreshLicense);
                }
            }
        }, checkDelay, CHECK_INTERVAL.toMillis());
    }

    public boolean isCheckDue() {
        Instant last = lastCheck;
        return last == null || last.plus(CHECK_INTERVAL).isBefore(Instant.now());
    }

    /**
     * Asks the server again. A refusal clears the account licence and trial; when the server
     * can't be reached the last answer is kept.
     */
    public void refresh() {
        try {
            HttpResult result = authorized(RestClient.createDefault().get(serverUri("/v1/license"))).execute();
            if (result.getStatusCode() == 200) {
                answer = result.parseBodyObject();
            } else {
                answer = new JsonObject();
                Logger.info("The licence server refused the check: HTTP {} {}", result.getStatusCode(), result.getBody());
            }
        } catch (IOException | RuntimeException e) {
            Logger.warn(e, "Cannot reach the licence server");
        }
        lastCheck = Instant.now();
    }

    public License getLicense() {
        JsonObject current = answer;
        return current.has("licenseId") ? new AccountLicense(current, "true".equals(LicenseStore.get("registered"))) : NoLicense.INSTANCE;
    }

    /**
     * The trial the server granted, disabled while the user has paused it; NoLicense without one.
     */
    public License getTrialLicense() {
        JsonObject current = answer;
        String end = text(current, "trialEnd");
        return end == null ? NoLicense.INSTANCE : new TrialLicense(LocalDate.parse(end), flag(current, "trialExtended"),
                flag(current, "trialHidden"), "true".equals(LicenseStore.get("trialPaused")));
    }

    /**
     * The token that lets the licence be used offline; without one it expired long ago.
     */
    public UsageToken getUsageToken() {
        String expiry = text(answer, "tokenExpiry");
        return new UsageToken(expiry == null ? Instant.EPOCH : Instant.parse(expiry));
    }

    public boolean isValid() {
        return getLicense().isActive();
    }

    public boolean isOfflineAllowed() {
        return isValid() && flag(answer, "offlineAllowed");
    }

    public void register(String firstName, String lastName, String phone) throws IOException {
        JsonObject person = new JsonObject();
        person.addProperty("firstName", firstName);
        person.addProperty("lastName", lastName);
        person.addProperty("phone", phone);
        HttpResult result = authorized(RestClient.createDefault().postJson(serverUri("/v1/register"), person)).execute();
        if (result.getStatusCode() != 200) {
            throw new IOException("The licence server refused the registration: HTTP " + result.getStatusCode());
        }
        LicenseStore.set("registered", "true");
    }

    static String text(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    static boolean flag(JsonObject json, String key) {
        return json.has(key) && json.get(key).getAsBoolean();
    }
}
