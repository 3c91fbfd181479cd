/*
 * Builds a setup-wizard step where the user keeps the default encryption or switches to a key
 * store protected by a master password, and writes that choice into the shared setup state. The
 * constructor builds every widget at once: the default radio starts selected and the password
 * fields start disabled. Typing in either password field forces the key store radio on and asks
 * the host to refresh. When the host stores state, selectedEncryptionMode turns the radios and
 * password text into a mode, and the master password is copied only for the key store mode.
 * Restoring state leaves the widgets unchanged.
 */
package t3.eldanex.gui.setup;

import java.io.Serializable;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.eldanex.gui.wizard.WizardHost;
import t3.eldanex.gui.wizard.WizardStep;
import t3.utils.AppInfo;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.crypto.KeyStoreType;
import t3.utils.security.ui.PasswordFields;

public class EncryptionPage extends HeaderPage implements WizardStep {
  /**
   * Read-only setup facts; its connection flags choose the wording of the default option.
   */
  private final SetupState2 context;
  /**
   * Asked to refresh after every keystroke in either password field.
   */
  final WizardHost host;

  protected Button keyStoreButton;
  protected Button defaultButton;
  /**
   * Holds the master password and its confirmation; only the first field's text is copied into the
   * state, and only once both fields match.
   */
  protected PasswordFields passwordFields;

  public EncryptionPage(SetupState2 context, Composite parent, WizardHost host) {
    this.context = context;
    this.host = host;
    createControl(parent);
  }

  @Override
  public String getTitle() {
    return "Set Up Active Encryption";
  }

  /**
   * Restoring leaves the widgets as they are, so returning to the page shows whatever the user
   * last entered.
   */
  public void loadState(SetupState state) {
    // No code required
  }

  public void saveState(SetupState state) {
    // Stores null when the key store is chosen but the password is empty or the two fields differ.
    state.encryptionMode = selectedEncryptionMode();
    if (state.encryptionMode == KeyStoreType.PrivateKeyStore) {
      // With the default mode, any masterPassword already in the state is left untouched.
      state.masterPassword = passwordFields.passwordText.getTextChars();
    }
  }

  private void createControl(Composite parent) {
    // Both the page composite and its parent get zero-margin layouts, so the header spans the full
    // width of the area.
    parent.getParent().setLayout(
            LayoutBuilder.fillDefaults()
                    .margins(0, 0)
                    .build());
    parent.setLayout(
            LayoutBuilder.fillDefaults()
                    .margins(0, 0)
                    .build());
    createHeader(parent, getTitle(), "");

    final Composite mainArea = new Composite(parent, SWT.NONE);
    mainArea.setLayout(
            LayoutBuilder.create()
                    .margins(15, -1)
                    .build()
    );
    mainArea.setLayoutData(
            LayoutDataBuilder.swtDefaults()
                    .align(SWT.FILL, SWT.FILL)
                    .grab(true, true)
                    .build()
    );
    Label itemLabel = new Label(mainArea, SWT.WRAP);
    itemLabel.setLayoutData(
            LayoutDataBuilder.swtDefaults()
                    .align(SWT.FILL, SWT.FILL)
                    .grab(true, false)
                    .build()
    );
    itemLabel.setText("For your convenience, you can store connection passwords and incremental execution states with " + AppInfo.getName() + "'s Active encryption. " + AppInfo.getName() + " will encrypt all sensitive data.");

    final Label optionsTitle = new Label(mainArea, SWT.WRAP);
    optionsTitle.setLayoutData(
            LayoutDataBuilder.swtDefaults()
                    .align(SWT.FILL, SWT.FILL)
                    .grab(true, false)
                    .indent(0, 20)
                    .build()
    );
    optionsTitle.setText("Please choose how you would like " + AppInfo.getName() + " to encrypt locally stored data:");

    defaultButton = new Button(mainArea, SWT.RADIO);
    defaultButton.setLayoutData(
            LayoutDataBuilder.swtDefaults()
                    .indent(0, 20)
                    .build()
    );
    // Example: with no connections and no installed connector the text reads "Use " plus the app
    // name and "'s default encryption"; if either exists it starts with "Continue to use" instead.
    defaultButton.setText((!context.hasConnections && !context.hasInstalledConnector ? "Use" : "Continue to use") + " " + AppInfo.getName() +  "'s default encryption");
    // The default option starts selected, matching the disabled password fields set at the end of
    // this method.
    defaultButton.setSelection(true);
    defaultButton.addSelectionListener(new DefaultEncryptionListener(this));
    keyStoreButton = new Button(mainArea, SWT.RADIO);
    keyStoreButton.setLayoutData(
            LayoutDataBuilder.swtDefaults()
                    .indent(0, 10)
                    .build()
    );
    keyStoreButton.setText("Use cryptographic key store");
    keyStoreButton.setSelection(false);
    keyStoreButton.addSelectionListener(new KeyStoreListener(this));
    final Label reminderLabel = new Label(mainArea, SWT.WRAP);
    reminderLabel.setLayoutData(
            LayoutDataBuilder.swtDefaults()
                    .align(SWT.FILL, SWT.FILL)
                    .grab(true, false)
                    .indent(30, 10)
                    .build()
    );

    reminderLabel.setText("The use of a cryptographic key store adds extra security. The key store will be protected by a master password which you will be prompted to enter each time " + AppInfo.getName() + " launches.\n\nIMPORTANT:\nWhen switching to the Cryptographic Key Store, " + AppInfo.getName() + " imports all stored passwords for your connections as well as incremental execution states for export and migrations into the store. If you forget your Master password, you will lose this data.");
    passwordFields = new PasswordFields(mainArea);
    passwordFields.setLayoutData(
            LayoutDataBuilder.swtDefaults()
                    .align(SWT.FILL, SWT.FILL)
                    .grab(true, false)
                    .indent(30, 10)
                    .build()
    );
    // Refresh the host whenever the master password fields change
    passwordFields.passwordText.addModifyListener(e -> {
      // Typing a password selects the key store option
      if (!keyStoreButton.getSelection()) {
        // SWT does not clear sibling radio buttons when a selection is set from code, so the
        // default button is cleared by hand to keep exactly one option selected.
        keyStoreButton.setSelection(true);
        defaultButton.setSelection(false);
      }
      // The saved mode depends on the current field contents, so the host is refreshed on each
      // change.
      host.refresh();
    });
    // Same handling as the first field, so editing only the confirmation also switches to the key
    // store.
    passwordFields.confirmText.addModifyListener(e -> {
      // Typing a password selects the key store option
      if (!keyStoreButton.getSelection()) {
        keyStoreButton.setSelection(true);
        defaultButton.setSelection(false);
      }
      host.refresh();
    });
    // Disabled to match the default option that starts selected above.
    passwordFields.setEnabled(false);
  }

  /**
   * Traced cases: default selected gives DefaultKeyStore; key store with "abc" in both fields
   * gives PrivateKeyStore; key store with an empty first field, or "abc" against "abd", gives
   * null, as does neither radio selected.
   */
  private KeyStoreType selectedEncryptionMode() {
    if (defaultButton.getSelection()) {
      return KeyStoreType.DefaultKeyStore;
    } else if (keyStoreButton.getSelection()) {
      // Checked first so that two empty fields, which are equal, never count as a valid password.
      if (passwordFields.passwordText.getText().isEmpty()) {
        // Passwords are empty
        return null;
      }

      if (Objects.equals(passwordFields.passwordText.getText(), passwordFields.confirmText.getText())) {
        // Passwords are identical
        return KeyStoreType.PrivateKeyStore;
      }
    }

    // No valid selection
    return null;
  }

  @Override
  public void storeState(Serializable state) {
    // The cast throws ClassCastException if the host passes any other Serializable type.
    saveState((SetupState) state);
  }

  @Override
  public void restoreState(Serializable state) {
    loadState((SetupState) state);
  }
}
