/*
 * Contract for serializable holders that get and set the chosen KeyStoreType encryption mode.
 */
package t3.eldanex.gui.setup;

import java.io.Serializable;

import t3.utils.crypto.KeyStoreType;

public interface EncryptionHolder extends Serializable {
  KeyStoreType getEncryptionMode();
  void setEncryptionMode(KeyStoreType mode);
}
