package t3.eldanex.mongodb.app;

import app.schedule.TaskRepository;
import t3.utils.crypto.EncryptionKey;
import t3.utils.gui.preferences.DefaultKeyStoreHandler;

/**
 * Re-encrypts the saved tasks' secrets and incremental states from the default key store to a private one.
 */
class ResetCategoryListener implements DefaultKeyStoreHandler {
  @Override
  public void migrate(EncryptionKey oldKey, EncryptionKey newKey) throws Exception {
    TaskRepository.getInstance().rekey(oldKey, newKey);
  }
}
