/*
 * Reads installation state once, at construction, into final fields: license validity for the
 * current build, whether settings exist, which edition directories exist, the configured key store
 * type, and whether the legacy and current connection lists hold entries. It derives from these
 * whether legacy connections may be imported. Values never refresh; a new instance is needed to
 * see later changes.
 */
package t3.eldanex.gui.setup;

import com.google.common.collect.ImmutableSet;

import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import t3.common.license.LicenseManager;
import t3.utils.AppDirectories;
import t3.utils.AppInfo;
import t3.utils.Edition;
import app.utils.connman.LegacyConnections;
import t3.utils.connman.storage.ConnectionFileList;
import t3.utils.connman.storage.LegacyConnectionList;
import t3.utils.crypto.EncryptionKey;
import t3.utils.crypto.KeyStoreType;
import t3.utils.settings.AppSettings;

class SetupState2 {
	public final boolean hasActivation;
	public final boolean isNewInstall;
	public final boolean hasMultipleEditions;
	public final boolean canImportConnections;
	/**
	 * Raw Set that holds Edition values, copied into an ImmutableSet so callers cannot modify it.
	 */
	public final Set installedEditions;
	public final KeyStoreType keyStore;
	/**
	 * Field initializer, so it runs before the constructor body.
	 */
	public final boolean hasPrivateKeyStore = EncryptionKey.exists();
	public final boolean hasConnections;
	public final boolean hasInstalledConnector;

	public SetupState2(LicenseManager licenseManager) {
		hasActivation = checkActivation();
		isNewInstall = checkNewInstall();
		// checkMultipleEditions reads settings and scans the edition directories on its own,
		// separately from the scan used for installedEditions.
		hasMultipleEditions = checkMultipleEditions();
		installedEditions = ImmutableSet.copyOf(findInstalledEditions());
		keyStore = AppSettings.getInstance().getKeyStoreType();
		hasConnections = new LegacyConnectionList(false).connectionsExist();
		hasInstalledConnector = new ConnectionFileList().connectionsExist();
		// Example: setup not complete, no legacy-list connections and legacy data present gives
		// true. Any existing connection, or a completed setup, gives false.
		canImportConnections = (
			!AppSettings.getInstance().isSetupComplete() &&
				!hasConnections &&
				LegacyConnections.hasLegacy()
		);
	}

	private static boolean checkActivation() {
		return AppSettings.getInstance().isLicenseValid(AppInfo.getBuild().getId());
	}

	private static boolean checkNewInstall() {
		return !AppSettings.getInstance().hasSettings();
	}

	private static Set<Edition> findInstalledEditions() {
		var editions = new HashSet<Edition>();
		var pathEnterprise = AppDirectories.getEditionDir(Edition.ENTERPRISE);
		var pathPro = AppDirectories.getEditionDir(Edition.PRO);
		var pathCore = AppDirectories.getEditionDir(Edition.CORE);

		// An edition counts only if its path exists and is a directory; a plain file at that path
		// is ignored.
		if (Files.exists(pathCore) && Files.isDirectory(pathCore)) {
			editions.add(Edition.CORE);
		}

		if (Files.exists(pathPro) && Files.isDirectory(pathPro)) {
			editions.add(Edition.PRO);
		}

		if (Files.exists(pathEnterprise) && Files.isDirectory(pathEnterprise)) {
			editions.add(Edition.ENTERPRISE);
		}

		return editions;
	}

	private static boolean checkMultipleEditions() {
		// A new install (no settings) always yields false, even with several edition directories
		// present. Existing settings plus CORE and PRO directories yield true.
		return !checkNewInstall() && findInstalledEditions().size() > 1;
	}
}
