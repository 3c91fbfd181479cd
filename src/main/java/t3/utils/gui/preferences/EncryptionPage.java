/*
 * Builds the preferences page that shows which encryption protects stored sensitive data and lets
 * the user move between the default key and a password-derived key store. createControl must run
 * before refresh, because refresh and updateKeyStoreState write to the labels and buttons it
 * creates. The two buttons lead, through their listeners, to setMasterPassword or
 * switchToDefaultEncryption. Each of these runs the handlers registered in the static lists, then
 * hands both keys to applyKeyStoreChange. That method rekeys the stored data, persists the new key
 * type and redraws the page.
 */
package t3.utils.gui.preferences;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.aihelper.AiHelperPanel;
import t3.utils.AppInfo;
import t3.utils.settings.AppSettings;
import t3.utils.crypto.KeyStoreType;
import t3.utils.crypto.EncryptionKey;
import t3.utils.security.ui.MasterPasswordDialog;
import t3.utils.connman.storage.ConnectionFileList;
import t3.utils.connman.storage.LegacyConnectionList;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.connman.cache.ConnectionCache;

public class EncryptionPage implements PreferencePage
{
  protected Label descriptionLabel;
  protected Label activeEncryptionLabel;
  protected Button changePasswordButton;
  protected Button switchButton;
  protected Composite rootComposite;

  /**
   * Raw static lists shared by every page instance. Handlers run in registration order, and
   * registering the same handler twice makes it migrate twice.
   */
  private static final List defaultKeyStoreHandlers = new ArrayList();
  /**
   * Run only by switchToDefaultEncryption.
   */
  private static final List defaultSwitchHandlers = new ArrayList();
  /**
   * Run by setMasterPassword only when the current key is not the default one, that is, when a key
   * store's password is being changed.
   */
  private static final List privateKeyStoreHandlers = new ArrayList();

  public static void registerDefaultKeyStoreHandler(DefaultKeyStoreHandler handler)
  {
      defaultKeyStoreHandlers.add(handler);
  }

  public static void registerDefaultSwitchHandler(DefaultKeyStoreSwitchHandler handler)
  {
      defaultSwitchHandlers.add(handler);
  }

  public static void registerPrivateKeyStoreHandler(PrivateKeyStoreHandler handler)
  {
      privateKeyStoreHandlers.add(handler);
  }

    @Override
  public Composite createControl(Composite control)
  {
    rootComposite = new Composite(control, SWT.NONE);
    // A single column, so the description, the status row and the buttons stack vertically.
    rootComposite.setLayout(LayoutBuilder.create().columns(1).equalWidth(false).margins(10, 10).spacing(10, 10).build());

    descriptionLabel = new Label(rootComposite, SWT.WRAP);
    descriptionLabel.setLayoutData(LayoutDataBuilder.create()
      .align(GridData.FILL, GridData.FILL)
      .grab(true, false).build());

    Composite keystoreEncryptionComposite = new Composite(rootComposite, SWT.BORDER);
    keystoreEncryptionComposite.setLayoutData(LayoutDataBuilder.create().grab(true, false).hint(0, 20).build());
    keystoreEncryptionComposite.setLayout(LayoutBuilder.create().margins(0, 0, 0, 0).spacing(5, 5).columns(2).build());

    Label activeEncryptionStaticLabel = new Label(keystoreEncryptionComposite, SWT.NONE);
    activeEncryptionStaticLabel.setLayoutData(LayoutDataBuilder.create().align(GridData.FILL, SWT.CENTER).grab(false, false).build());
    activeEncryptionStaticLabel.setText("Active encryption: ");
    this.activeEncryptionLabel = new Label(keystoreEncryptionComposite, SWT.NONE);
    this.activeEncryptionLabel.setLayoutData(LayoutDataBuilder.create().align(GridData.FILL, SWT.CENTER).grab(true, false).build());

        // The bold font is derived from the first FontData of the label's current font. If the
        // array is empty, both labels keep their normal font.
        FontData[] fD = activeEncryptionStaticLabel.getFont().getFontData();
      if (fD.length > 0)
    {
        final Font labelFont = new Font(Display.getDefault(), fD[0].getName(), fD[0].getHeight(), SWT.BOLD);

        activeEncryptionStaticLabel.setFont(labelFont);
        activeEncryptionLabel.setFont(labelFont);

        // Both labels share this Font, and it is released when the static label is disposed.
        activeEncryptionStaticLabel.addDisposeListener(event -> labelFont.dispose());
    }

    Composite buttonsComposite = new Composite(keystoreEncryptionComposite, SWT.NONE);
    buttonsComposite.setLayout(GridLayoutFactory.fillDefaults().margins(5, 5).numColumns(2).create());
    // Spans both columns of the status row, so the buttons sit on their own line, right-aligned
    // beneath it.
    buttonsComposite.setLayoutData(LayoutDataBuilder.create().span(2, 1).align(SWT.RIGHT, SWT.CENTER).grab(true, false).build());

    this.changePasswordButton = new Button(buttonsComposite, SWT.PUSH);
    this.changePasswordButton.setText("Change master password");
    // Hidden until updateKeyStoreState finds a non-default key store type.
    this.changePasswordButton.setVisible(false);
    this.changePasswordButton.addSelectionListener(new ChangePasswordListener(this));

    this.switchButton = new Button(buttonsComposite, SWT.PUSH);
    this.switchButton.setLayoutData(LayoutDataBuilder.create().align(GridData.FILL, SWT.TOP).build());

    this.switchButton.addSelectionListener(new KeyStoreSwitchListener(this));

    return rootComposite;
  }

  public ValidationError validate()
  {
    // Always returns null, so this page never blocks saving.
    return null;
  }

  public void refresh()
  {
    this.descriptionLabel.setText(AppInfo.getName() + " stores sensitive data (e.g. passwords) locally. This data is encrypted before being stored.\n\n" +
      "There are two options for " + AppInfo.getName() + " to encrypt your data:\n\n- " + AppInfo.getName() + "'s default encryption\n" +
      "- Use of a cryptographic key store with a master password\n\nThe use of a cryptographic key store adds extra security." +
      " The key store will be protected by a master password that you will be prompted to enter each time " + AppInfo.getName() + " launches.\n\n" +
      "Data stored with Active encryption:\n- Stored MongoDB and SQL connection passwords\n" +
      "- Incremental execution restore points (Export and Migration to SQL)\n\n" +
      "For either encryption option, if you downgrade to a version of Studio 3T previous to 2023.2, you will lose this data.\n" +
      "Also, if you set up a cryptographic key store and then forget your Master password, you will lose this data");

    // Sets the active-encryption text and button state from the stored settings. It must come
    // after createControl, because the fields are null before then.
    updateKeyStoreState();
  }

    private void updateKeyStoreState()
    {
      // Only DefaultKeyStore counts as default encryption; every other type is shown as a
      // cryptographic key store.
      if (AppSettings.getInstance().getKeyStoreType() == KeyStoreType.DefaultKeyStore) {
          this.activeEncryptionLabel.setText(AppInfo.getName() + "'s default encryption");
          this.switchButton.setText("Switch to cryptographic key store");
          this.changePasswordButton.setVisible(false);;
      } else {
          this.activeEncryptionLabel.setText("Cryptographic key store");
          this.switchButton.setText("Switch to default encryption");
          this.changePasswordButton.setVisible(true);;
      }

        // Relayout of all descendants is needed because the button text and the visibility of the
        // password button may have changed size.
        this.rootComposite.layout(true, true);
    }

    final void setMasterPassword() {
        MasterPasswordDialog dialog = new MasterPasswordDialog(this.rootComposite.getShell(), "Master Password", "Set");
      // Continues only when the dialog returns 0, the JFace OK code; any other result leaves
      // everything unchanged.
      if (dialog.open() == 0)
    {
        EncryptionKey oldKey = EncryptionKey.current();
        LegacyConnectionList legacyConnectionList = new LegacyConnectionList(false);
        ConnectionFileList connectionFileList = new ConnectionFileList();
      // The warning is shown only if old connection files exist, because applyKeyStoreChange
      // deletes them once a private key store is active. Declining aborts before any key is
      // derived.
      if (((legacyConnectionList.hasLegacyFiles()) || (connectionFileList.hasLegacyFiles())) &&
        (!MessageDialogs.confirm(this.rootComposite.getShell(), "Switch to Cryptographic Key Store", "Please note that to secure your data, " +
          AppInfo.getName() + " will delete all old connection files when you switch to the new cryptographic key store. " +
          "All saved connections will remain in the Connection Manager. " +
          "However, once you have switched to the new cryptographic key store, if you downgrade to an older " + AppInfo.getName() + " version that does not support this feature, " +
          AppInfo.getName() + " will lose all of your connections.", "Switch")))
      {
        return;
      }
      EncryptionKey newKey;
      try
      {
        newKey = EncryptionKey.fromPassword(dialog.getPassword());
          // The handler list depends on the old key's type: default-to-store uses
          // defaultKeyStoreHandlers, and store-to-store (a password change) uses
          // privateKeyStoreHandlers. EncryptionKey.current() still equals oldKey here, because the
          // current key changes only inside applyKeyStoreChange.
          if (oldKey.getKeyStoreType() == KeyStoreType.DefaultKeyStore) {
              for (DefaultKeyStoreHandler handler : (List<DefaultKeyStoreHandler>) defaultKeyStoreHandlers)
              handler.migrate(EncryptionKey.current(), newKey);
          } else {
            for (PrivateKeyStoreHandler handler : (List<PrivateKeyStoreHandler>) privateKeyStoreHandlers)
              handler.migrate(EncryptionKey.current(), newKey);
          }
      }
      catch (Exception e)
      {
        Logger.error(e);
        MessageDialogs.showError(this.rootComposite.getShell(), "Master Password", "Failed to create key store with new master password.", e);
        return;
      }

        applyKeyStoreChange(oldKey, newKey);
    }
  }

    final void switchToDefaultEncryption() {
        if (!MessageDialogs.confirm(this.rootComposite.getShell(), "Switch to Default Encryption", "Please confirm whether you want to switch from " +
        "your private cryptographic key store to " + AppInfo.getName() + "'s default encryption. No master password will be required when starting " +
        AppInfo.getName() + ".", "Switch")) {
            return;
        }

        EncryptionKey oldKey = EncryptionKey.current();
        EncryptionKey newKey = EncryptionKey.defaultKey();

        // Each handler's exception is caught on its own, reported, and the loop moves on. The
        // switch then continues to applyKeyStoreChange even if a handler failed.
        for (DefaultKeyStoreSwitchHandler handler : (List<DefaultKeyStoreSwitchHandler>) defaultSwitchHandlers) {
            try {
                handler.migrate(oldKey, newKey);
            } catch (Exception e) {
                Logger.error(e);
                MessageDialogs.showError(rootComposite.getShell(), "Switch to Default Key Store", e);
            }
        }

        applyKeyStoreChange(oldKey, newKey);
        // Runs only after applyKeyStoreChange has set and saved the new key.
        EncryptionKey.clearCurrent();
    }

    private void applyKeyStoreChange(EncryptionKey oldKey, EncryptionKey newKey) {
        final LegacyConnectionList legacyConnectionList = new LegacyConnectionList(this.rootComposite.getShell(), false);
        final ConnectionFileList connectionFileList = new ConnectionFileList(this.rootComposite.getShell());

        // Connection files are rekeyed with both keys before the current key is replaced, so data
        // encrypted with oldKey can still be read.
        legacyConnectionList.rekey(oldKey, newKey);
        connectionFileList.rekey(oldKey, newKey);

        // Cleared so that no connection entry decoded under the old key stays cached.
        ConnectionCache.clear();

        AiHelperPanel.reencryptCredentials(oldKey, newKey);

        // The new key becomes current before the settings are saved, and the key type stored in
        // settings follows newKey, which updateKeyStoreState reads on the next refresh.
        EncryptionKey.setCurrent(newKey);
        AppSettings.getInstance().setKeyStoreType(newKey.getKeyStoreType());
        AppSettings.getInstance().getKeyManager().reencrypt(oldKey, newKey);
        AppSettings.getInstance().save();

        // Old connection files are deleted only when the target is a private key store, which
        // includes a password change on an existing store. Switching to default encryption keeps
        // them.
        if (newKey.getKeyStoreType() == KeyStoreType.PrivateKeyStore) {
            legacyConnectionList.deleteLegacyFiles();
            connectionFileList.deleteLegacyFiles();
        }

        updateKeyStoreState();
    }
}
