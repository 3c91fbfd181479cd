/*
 * Callback run by EncryptionPage, with old and new keys, when switching back to default
 * encryption.
 */
package t3.utils.gui.preferences;

import t3.utils.crypto.EncryptionKey;

public abstract interface DefaultKeyStoreSwitchHandler
{
  public abstract void migrate(EncryptionKey oldKey, EncryptionKey newKey) throws Exception;
}
