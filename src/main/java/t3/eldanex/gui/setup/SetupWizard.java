/*
 * Runs the first-start setup dialog and applies the user's answers in a fixed order. First it
 * copies an older edition's settings, then stores the build id as license key, then prepares the
 * key store, and finally imports legacy connections. A SetupState2 built from a LicenseManager
 * describes the install as found (new install, existing key store, private store, connections) and
 * is consulted by most steps. The SetupState returned by the dialog carries the choices. If key
 * store setup fails, applySetup stops before the import; if the wizard is cancelled, settings
 * created by a new install are deleted instead.
 */
package t3.eldanex.gui.setup;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.common.license.LicenseManager;
import t3.eldanex.gui.wizard.WizardDialog;
import t3.utils.AppDirectories;
import t3.utils.AppInfo;
import t3.utils.Edition;
import t3.utils.ListSorter;
import t3.utils.ThrowableMessages;
import app.utils.connman.LegacyConnections;
import t3.utils.connman.storage.ConnectionFileList;
import t3.utils.connman.storage.LegacyConnectionList;
import t3.utils.crypto.EncryptionKey;
import t3.utils.crypto.KeyStoreType;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.security.keys.cache.CryptoCache;
import t3.utils.settings.AppSettings;

public class SetupWizard {

	private LicenseManager settingsStore = new LicenseManager();
	/**
	 * Handed to the dialog and read again afterwards to decide what to copy, delete, rekey or
	 * import.
	 */
	private SetupState2 state = new SetupState2(settingsStore);

	/**
	 * Runs the setup wizard and applies its result
	 *
	 * @return true if setup was completed, false if setup was canceled
	 */
	public boolean runSetupWizard() {
		SetupState setupState = new SetupState(state);
		var wizard = new WizardDialog(
			AppInfo.getName() + ": Let's get started!",
			state,
			WizardStep.START,
			setupState
		);

		WizardStep result = wizard.getResult();
		// Any end step other than FINISH counts as cancelling and triggers cleanup.
		if (result != WizardStep.FINISH) {
			deleteNewSettings();
			return false;
		}

		var resultData = (SetupState) wizard.getResultData();
		// runSetupWizard returns true once the wizard finished, whatever applySetup returns.
		applySetup(resultData);
		return true;
	}

	public boolean applySetup(SetupState setupState) {
		// Legacy settings are copied before the license key is saved, and the key store is
		// prepared before import. A false from setupKeyStore returns before importConnections, so
		// setup is not marked complete.
		copyLegacyIfNeeded(setupState);
		reloadSettings();
		if (!setupKeyStore(setupState)) {
			return false;
		}
		importConnections(setupState);
		return true;
	}

	private void copyLegacyIfNeeded(SetupState setupState) {
		// With no edition in the answers, nothing is copied.
		if (setupState.edition == null) {
			return;
		}
		copyLegacySettings(setupState.edition);
	}

	private void reloadSettings() {
		AppSettings.getInstance().setLicenseKey(AppInfo.getBuild().getId());
		AppSettings.getInstance().save();
	}

	private void copyLegacySettings(Edition edition) {
		// Skipped for a new install, as reported by state.
		if (state.isNewInstall) {
			return;
		}

		var settingsPath = AppDirectories.getSettingsPath();
		var editionPath = AppDirectories.getEditionDir(edition);

		if (settingsPath == null) {
			Logger.error("Can't copy legacy properties because new path is null");
			return;
		}

		if (editionPath == null) {
			Logger.error("Can't copy legacy properties because path doesn't exist for " + edition.toString());
			return;
		}

		try {
			// copyDirectory merges the edition directory into the settings directory and
			// overwrites files with the same name.
			FileUtils.copyDirectory(editionPath.toFile(), settingsPath.toFile());
		} catch (Exception e) {
			Logger.error(e, "Couldn't copy over legacy settings");
		} finally {
			// Runs whether or not the copy succeeded
			AppSettings.clearLegacyPending();
		}
	}

	private void deleteNewSettings() {
		var settingsPath = AppDirectories.getSettingsPath();
		if (!state.isNewInstall) {
			// Settings existed before setup started, so they are kept
			return;
		}
		if (!AppSettings.getInstance().hasSettings()) {
			// Nothing to delete
			return;
		}

		if (settingsPath == null) {
			// No settings directory
			return;
		}

		FileUtils.deleteQuietly(settingsPath.toFile());
	}

	private void applyKeyStore(KeyStoreType keystore) {
		if (keystore == null) return;
		AppSettings.getInstance().setKeyStoreType(keystore);
		AppSettings.getInstance().save();
	}

	private void importConnections(SetupState setupState) {
		// Skipped when setup was already completed or connections already exist. Neither case
		// reaches setSetupComplete below.
		if (AppSettings.getInstance().isSetupComplete() || state.hasConnections) return;
		// Legacy connections are imported only if the user asked for it, and only if no key store
		// existed before setup or the default key store was chosen.
		if (setupState.importExisting && (state.keyStore == null || setupState.encryptionMode == KeyStoreType.DefaultKeyStore)) {
			var list = new LegacyConnectionList(false);

			var existing = list.loadConnections();
			// A non-empty current list is never overwritten; returning here also skips marking
			// setup complete.
			if (!existing.isEmpty()) return;

			list.updateConnections(map -> {
				var legacy = LegacyConnections.listLegacy();
				ListSorter.sortByName(legacy);
				legacy.forEach(config -> {
					// Example: a config named Office gets the description "Office - imported on"
					// followed by today's date in the default locale's date format.
					config.setDescription(MessageFormat.format("{0} - imported on {1,date}", config.getName(), new Date()));
					map.put(config.getId(), config);
				});
			});
		}

		AppSettings.getInstance().setSetupComplete(true);
		AppSettings.getInstance().save();
	}

	private boolean setupKeyStore(SetupState setupState) {
		// An existing key store is left alone. A private key store already present only needs its
		// type recorded, so both return true without rekeying.
		if (state.keyStore != null) return true;
		if (state.hasPrivateKeyStore) {
			AppSettings.getInstance().setKeyStoreType(KeyStoreType.PrivateKeyStore);
			AppSettings.getInstance().save();
			return true;
		} else if (setupState.encryptionMode == KeyStoreType.PrivateKeyStore) {
			EncryptionKey storageKey;
			try {
				// The master password becomes the new storage key. On failure the error is logged
				// and shown, and false stops applySetup before the import.
				storageKey = EncryptionKey.fromPassword(setupState.masterPassword);
			} catch (Exception e) {
				Logger.error("Couldn't create PCKS", e);
				MessageDialogs.showError(
					Display.getCurrent().getActiveShell(),
					AppInfo.getName() + " - Private Cryptographic Key Store",
					AppInfo.getName() + " couldn't create a private cryptographic key store:\n\n" + ThrowableMessages.format("", e)
				);
				return false;
			}
			var defaultKey = EncryptionKey.defaultKey();


			// Once the key exists, the password characters are overwritten with spaces so the
			// plain text does not stay in the setup state.
			Arrays.fill(setupState.masterPassword, ' ');

			var legacy = new LegacyConnectionList(false);
			// Each store is re-encrypted from the default key to the new key, and its legacy files
			// deleted, only when isStorageKeyValid holds for it.
			if (legacy.isStorageKeyValid()) {
				legacy.rekey(defaultKey, storageKey);
				legacy.deleteLegacyFiles();
			}

			var connMan = new ConnectionFileList();
			if (connMan.isStorageKeyValid()) {
				connMan.rekey(defaultKey, storageKey);
				connMan.deleteLegacyFiles();
			}

			CryptoCache.clear();
			defaultKey.close();
			EncryptionKey.delete(storageKey);
		} else {
			// Clear the PCKS
			EncryptionKey.deletePrivateKeyStore();
		}
		// Reached from the new-private-store and non-private branches; the existing-private-store
		// branch saved its type and returned earlier.
		AppSettings.getInstance().setKeyStoreType(setupState.encryptionMode);
		AppSettings.getInstance().save();

		return true;
	}
}
