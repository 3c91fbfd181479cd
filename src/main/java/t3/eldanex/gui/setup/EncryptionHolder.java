package t3.eldanex.gui.setup;

import java.io.Serializable;

import t3.common.crypto.EncryptionMode;

/**
 * Read and write access to an encryption mode; it is Serializable so holders can be kept as state.
 */
public interface EncryptionHolder extends Serializable {
  EncryptionMode getEncryptionMode();
  void setEncryptionMode(EncryptionMode mode);
}
