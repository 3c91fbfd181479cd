package t3.sqlnosql.b;

import t3.utils.crypto.EncryptionKey;
import t3.utils.security.credentials.CredentialsReencryptor;
import t3.utils.security.credentials.EncryptedCredentials;

/**
 * A password kept out of toString and logs and stored encrypted with the program's key; reveal()
 * hands back the plain text.
 */
public final class Secret {

    private EncryptedCredentials value;

    public Secret(String value) {
        this.value = value == null || value.isEmpty() ? new EncryptedCredentials() : new EncryptedCredentials(value.toCharArray());
    }

    public String reveal() {
        return value.getPlainText();
    }

    void rekey(EncryptionKey oldKey, EncryptionKey newKey) {
        value = CredentialsReencryptor.reencrypt(value, oldKey, newKey);
    }

    @Override
    public String toString() {
        return "******";
    }

}
