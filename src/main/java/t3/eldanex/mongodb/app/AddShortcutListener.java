package t3.eldanex.mongodb.app;

import app.schedule.TaskRepository;
import t3.utils.crypto.EncryptionKey;
import t3.utils.gui.preferences.DefaultKeyStoreSwitchHandler;

/**
 * Re-encrypts the saved tasks' secrets and incremental states from a private key store back to the default one.
 */
class AddShortcutListener implements DefaultKeyStoreSwitchHandler {
  @Override
  public void migrate(EncryptionKey oldKey, EncryptionKey newKey) throws Exception {
    TaskRepository.getInstance().rekey(oldKey, newKey);
  }
}
