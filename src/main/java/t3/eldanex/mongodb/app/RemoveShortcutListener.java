package t3.eldanex.mongodb.app;

import app.schedule.TaskRepository;
import t3.utils.crypto.EncryptionKey;
import t3.utils.gui.preferences.PrivateKeyStoreHandler;

/**
 * Re-encrypts the saved tasks' secrets and incremental states when the master password of the private key store changes.
 */
class RemoveShortcutListener implements PrivateKeyStoreHandler {
  @Override
  public void migrate(EncryptionKey oldKey, EncryptionKey newKey) throws Exception {
    TaskRepository.getInstance().rekey(oldKey, newKey);
  }
}
