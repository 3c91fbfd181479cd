/*
 * Callback run by EncryptionPage when a master password replaces default encryption.
 */
package t3.utils.gui.preferences;

import t3.utils.crypto.EncryptionKey;

public abstract interface DefaultKeyStoreHandler
{
  public abstract void migrate(EncryptionKey oldKey, EncryptionKey newKey) throws Exception;
}
