/*
 * Callback run by EncryptionPage when a new master password replaces an existing private key
 * store.
 */
package t3.utils.gui.preferences;

import t3.utils.crypto.EncryptionKey;

public abstract interface PrivateKeyStoreHandler
{
  public abstract void migrate(EncryptionKey oldKey, EncryptionKey newKey) throws Exception;
}
