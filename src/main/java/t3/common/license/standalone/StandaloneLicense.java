package t3.common.license.standalone;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.Base64;

import org.pmw.tinylog.Logger;

import t3.common.license.ExpiringLicense;
import t3.common.license.License;
import t3.common.license.LicenseStatus;
import t3.common.license.LicenseVisitor;
import t3.common.license.NoLicense;
import t3.utils.Edition;

/**
 * A licence from an imported key that works without an account. A key is
 * base64(JSON {edition, expires, project}) "." base64(SHA256withRSA signature); it is accepted only
 * when it verifies against the vendor's public key. That key is not part of this source, and nothing
 * given at start (system property, environment, setting or file) stands in for it, so every key is
 * refused here.
 */
public class StandaloneLicense extends ExpiringLicense {

    /** The vendor's public key (base64 X.509); this source has none. */
    private static final String VENDOR_PUBLIC_KEY = null;

    public StandaloneLicense(Edition edition, LocalDate expiryDate, boolean project) {
        super(edition, expiryDate, project);
    }

    /**
     * The licence of a key, or NoLicense when there is no key or it does not verify.
     */
    public static License parse(String key) {
        String[] parts = key.split("\\.");
        if (VENDOR_PUBLIC_KEY == null || parts.length != 2) {
            return NoLicense.INSTANCE;
        }
        try {
            Base64.Decoder base64 = Base64.getDecoder();
            byte[] payload = base64.decode(parts[0]);
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(base64.decode(VENDOR_PUBLIC_KEY))));
            signature.update(payload);
            if (!signature.verify(base64.decode(parts[1]))) {
                Logger.warn("The licence key's signature is not valid");
                return NoLicense.INSTANCE;
            }
            JsonObject json = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
            return new StandaloneLicense(Edition.valueOf(json.get("edition").getAsString()),
                    LocalDate.parse(json.get("expires").getAsString()), json.has("project") && json.get("project").getAsBoolean());
        } catch (GeneralSecurityException | RuntimeException e) {
            Logger.warn(e, "Cannot read the licence key");
            return NoLicense.INSTANCE;
        }
    }

    @Override
    public LicenseStatus getStatus() {
        return isPastExpiry() ? LicenseStatus.EXPIRED : LicenseStatus.VALID;
    }

    @Override
    public <T> T accept(LicenseVisitor<T> visitor) {
        return visitor.visitStandalone(this);
    }

    @Override
    public boolean isRegistered() {
        return true;
    }

    @Override
    public boolean requiresLogin() {
        return false;
    }
}
