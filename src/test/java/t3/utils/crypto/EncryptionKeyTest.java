/*
 * Encrypts credentials under the current key and checks that decryption depends on which key is
 * current: the default key, a key derived from a password, or a key store unlocked by its master
 * password. CredentialsReencryptor moves a secret from one key to another.
 * EncryptionKey.setCurrent sets static state shared by all tests, so each test sets the key it
 * needs before creating or reading credentials.
 */
package t3.utils.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import t3.utils.security.credentials.CredentialsReencryptor;
import t3.utils.security.credentials.EncryptedCredentials;

/**
 * Stored secrets: encrypted and read back with the right key, refused with a wrong key or password.
 */
class EncryptionKeyTest {

    @BeforeAll
    static void home() throws IOException {
        // Points user.home at a new temporary directory for the rest of the run.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
    }

    @Test
    void secretIsReadBackWithItsKeyAndRefusedWithAnother() throws Exception {
        EncryptionKey defaultKey = EncryptionKey.defaultKey();
        EncryptionKey.setCurrent(defaultKey);
        // The secret is encrypted with the key current at construction, the default key here.
        EncryptedCredentials secret = new EncryptedCredentials("s3cret-pässword".toCharArray());
        assertTrue(secret.isSet());
        assertEquals("s3cret-pässword", secret.getPlainText());
        // Credentials rebuilt from the ciphertext and IV equal the original.
        assertEquals(secret, new EncryptedCredentials(secret.getEncryptedPassword(), secret.getIv()));

        EncryptionKey privateKey = EncryptionKey.fromPassword("master".toCharArray());
        EncryptionKey.setCurrent(privateKey);
        // The same ciphertext read under another current key fails with SecurityException instead
        // of giving wrong text.
        assertThrows(SecurityException.class, secret::getPlainText);

        // The secret is re-encrypted from the default key to the private key; the result reads
        // back only while the private key is current.
        EncryptedCredentials moved = CredentialsReencryptor.reencrypt(secret, defaultKey, privateKey);
        assertEquals("s3cret-pässword", moved.getPlainText());
        EncryptionKey.setCurrent(EncryptionKey.defaultKey());
        assertThrows(SecurityException.class, moved::getPlainText);
    }

    @Test
    void keyStoreOpensOnlyWithTheMasterPassword() throws Exception {
        EncryptionKey created = EncryptionKey.fromPassword("right".toCharArray());
        // After fromPassword, exists() is expected to report a key store.
        assertTrue(EncryptionKey.exists());
        EncryptionKey.setCurrent(created);
        EncryptedCredentials secret = new EncryptedCredentials("db-pass".toCharArray());

        // A wrong master password fails with IOException.
        assertThrows(IOException.class, () -> EncryptionKey.unlock("wrong".toCharArray()));
        EncryptionKey.setCurrent(EncryptionKey.unlock("right".toCharArray()));
        assertEquals("db-pass", secret.getPlainText());

        // Deleting the store makes exists() false again, so later tests find no store.
        EncryptionKey.deletePrivateKeyStore();
        assertFalse(EncryptionKey.exists());
    }

    @Test
    void unsetCredentialsGiveNoPassword() {
        EncryptedCredentials none = new EncryptedCredentials();
        assertFalse(none.isSet());
        // Unset credentials give null from withDecrypted and an empty string from getPlainText.
        assertNull(none.withDecrypted(chars -> chars));
        assertEquals("", none.getPlainText());
    }
}
