/*
 * Asks the licence server for the notices that match a product, version and licence edition, and
 * turns each into an info notification in an output panel. The request carries the account token
 * when one is stored, with the licence check's timeout. A non-200 answer is logged and shows
 * nothing.
 */
package t3.common.license;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.swt.program.Program;
import org.pmw.tinylog.Logger;

import t3.common.http.HttpResult;
import t3.common.http.RestClient;
import t3.common.license.account.LicenseCheck;
import t3.eldanex.gui.output.OutputPanel;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.dialogs.notifications.Notification;
import t3.utils.gui.dialogs.notifications.NotificationType;

/**
 * Fetches the licence server's notices for a product, version and licence ({title, text, url}
 * items) and shows them in the notification area.
 */
public class NotificationUpdater {

    private final String product;
    private final String version;
    private final License license;

    public NotificationUpdater(String product, String version, License license) {
        this.product = product;
        this.version = version;
        this.license = license;
    }

    /**
     * Connection failures propagate as IOException; a refusal by the server does not.
     */
    public void update(OutputPanel area) throws IOException {
        // Product and version are URL-encoded; the edition enum name goes in as it is, for example
        // FREE.
        HttpResult result = LicenseCheck.authorized(RestClient.createDefault().get(LicenseCheck.serverUri("/v1/notifications?product="
                + URLEncoder.encode(product, StandardCharsets.UTF_8) + "&version=" + URLEncoder.encode(version, StandardCharsets.UTF_8)
                + "&edition=" + license.getEdition().name()))).execute();
        if (result.getStatusCode() != 200) {
            Logger.info("No licence notices: HTTP {}", result.getStatusCode());
            return;
        }
        // The body must be a JSON array of objects, and each must have title and text.
        for (JsonElement element : result.parseBodyArray()) {
            JsonObject notice = element.getAsJsonObject();
            // A notice without url gets neither an action label nor an action; with one, "Open"
            // launches it in the system's handler.
            String url = notice.has("url") ? notice.get("url").getAsString() : null;
            Notification notification = new Notification(NotificationType.INFO, notice.get("title").getAsString(),
                    notice.get("text").getAsString(), url == null ? null : "Open", url == null ? null : () -> Program.launch(url), false);
            // Each notice is handed to the panel by its own WidgetUtils.asyncExec call.
            WidgetUtils.asyncExec(() -> area.addNotification(notification));
        }
    }
}
