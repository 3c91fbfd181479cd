package t3.eldanex.gui.setup;

import java.io.Serializable;

import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.wizard.WizardHost;

/**
 * The steps of the first-run setup, in order. START and FINISH mark the ends; the others build
 * their page and say whether they apply to this install and whether their answer is complete.
 */
public enum WizardStep {
  START, EULA, IMPORT_SETTINGS, ENCRYPTION, IMPORT_CONNECTIONS, FINISH;

  public boolean isShown(Object context) {
    SetupState2 install = (SetupState2) context;
    switch (this) {
      case EULA:
        return !install.hasActivation;
      case IMPORT_SETTINGS:
        return install.hasMultipleEditions;
      case ENCRYPTION:
        return install.keyStore == null && !install.hasPrivateKeyStore;
      case IMPORT_CONNECTIONS:
        return install.canImportConnections;
      default:
        return false;
    }
  }

  public t3.eldanex.gui.wizard.WizardStep createPage(Object context, Composite parent, WizardHost host) {
    SetupState2 install = (SetupState2) context;
    switch (this) {
      case EULA:
        return new EulaPage(install, parent, host);
      case IMPORT_SETTINGS:
        return new ImportSettingsPage(install, parent, host);
      case ENCRYPTION:
        return new EncryptionPage(install, parent, host);
      case IMPORT_CONNECTIONS:
        return new ImportConnectionsPage(install, parent, host);
      default:
        throw new IllegalStateException(name() + " has no page");
    }
  }

  public boolean isComplete(Serializable answers) {
    SetupState state = (SetupState) answers;
    return this == EULA ? state.eulaAccepted : this != ENCRYPTION || state.encryptionMode != null;
  }
}
