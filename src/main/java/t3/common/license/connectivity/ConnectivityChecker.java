package t3.common.license.connectivity;

import java.io.IOException;

import t3.common.http.HttpResult;
import t3.common.http.RestClient;
import t3.common.license.account.LicenseCheck;
import t3.utils.settings.AppSettings;

/**
 * Tells whether the licence server can be reached and answers, through the proxy of the settings.
 */
public class ConnectivityChecker {

    /**
     * Throws when the server can't be reached in time or doesn't accept the request.
     */
    public void check(int timeoutMillis, AppSettings settings) throws IOException {
        HttpResult result = RestClient.create(settings).get(LicenseCheck.serverUri("/v1/ping")).withTimeout(timeoutMillis).execute();
        if (result.getStatusCode() != 200) {
            throw new IOException("The licence server did not accept the connectivity check: HTTP " + result.getStatusCode());
        }
    }
}
