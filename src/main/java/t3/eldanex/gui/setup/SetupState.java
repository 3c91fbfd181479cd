/*
 * Serializable holder for the answers collected across the setup wizard pages, with defaults used
 * until each page stores its state.
 */
package t3.eldanex.gui.setup;

import java.io.Serializable;

import t3.utils.Edition;
import t3.utils.settings.DefaultView;
import t3.utils.crypto.KeyStoreType;

class SetupState implements Serializable {
    public Edition edition;
    public boolean eulaAccepted = false;
    public DefaultView viewType = DefaultView.COLLECTION_VIEW;
    public KeyStoreType encryptionMode;
    public char[] masterPassword;
    public boolean importExisting = true;

    /**
     * Preselects the most valuable installed edition for import, or null, meaning no import, when
     * no edition is installed.
     */
    public SetupState(SetupState2 context) {
        edition = Edition.getMostValuableOf(context.installedEditions).orElse(null);
    }
}
