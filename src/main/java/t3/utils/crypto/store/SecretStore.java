package t3.utils.crypto.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.utils.crypto.EncryptionKey;
import t3.utils.crypto.KeyStoreType;
import t3.utils.security.ui.MasterPasswordDialog;
import t3.utils.settings.AppSettings;

/**
 * Makes the stored secrets usable at start: with a private key store it asks for the master
 * password until the store opens (cancel ends the program), then runs the work that waits for the
 * secrets.
 */
public final class SecretStore {
	private static final List<Runnable> waiting = new ArrayList<>();
	private static boolean ready;

	private SecretStore() {
	}

	/**
	 * Runs the task once the secrets can be read, at once if they already can.
	 */
	public static void whenReady(Runnable task) {
		synchronized (waiting) {
			if (!ready) {
				waiting.add(task);
				return;
			}
		}
		task.run();
	}

	/**
	 * Gives the shell for the master password prompt and unlocks the secrets.
	 */
	public static void setShell(Shell shell) {
		if (AppSettings.getInstance().getKeyStoreType() == KeyStoreType.PrivateKeyStore) {
			unlock(shell);
		}
		List<Runnable> tasks;
		synchronized (waiting) {
			ready = true;
			tasks = new ArrayList<>(waiting);
			waiting.clear();
		}
		tasks.forEach(Runnable::run);
	}

	private static void unlock(Shell shell) {
		while (true) {
			MasterPasswordDialog dialog = new MasterPasswordDialog(shell, "Master Password", "Unlock", false);
			if (dialog.open() != 0) {
				System.exit(-1);
			}
			try {
				EncryptionKey.setCurrent(EncryptionKey.unlock(dialog.getPassword()));
				return;
			} catch (Exception e) {
				Logger.warn(e, "Cannot open the private key store");
				MessageDialog.openError(shell, "Master Password", "The master password is wrong or the key store can't be read.");
			} finally {
				Arrays.fill(dialog.getPassword(), ' ');
			}
		}
	}
}
