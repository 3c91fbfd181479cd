/*
 * Shows and saves two IntelliShell choices: the automatic-completion checkbox from the shell
 * settings, and the AI helper's API key, which refresh() decrypts into a password field and
 * validate() encrypts back into the "aiHelper" node. createControl builds the widgets before it
 * calls refresh, and validate reads those widgets, so createControl must run first.
 */
package t3.utils.connman.intellishell;

import java.util.Base64;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.gui.preferences.ValidationError;
import t3.utils.gui.preferences.PreferencePage;
import t3.utils.security.credentials.EncryptedCredentials;
import t3.utils.settings.AppSettings;
import t3.utils.settings.SettingsKey;
import t3.utils.settings.SettingsRegistry;

/**
 * The IntelliShell tab of the preferences: whether the editor offers completions while typing, and
 * the AI helper's API key, kept encrypted in the settings node "aiHelper" (Base64 "iv" and
 * "encryptedPassword", as the AI helper reads them).
 */
public class IntelliShellPreferenceSection implements PreferencePage {
	private Button automaticProposals;
	private Text apiKey;

	@Override
	public Composite createControl(Composite parent) {
		Composite page = new Composite(parent, SWT.NONE);
		page.setLayout(new GridLayout(2, false));
		automaticProposals = new Button(page, SWT.CHECK);
		automaticProposals.setText("Show completion proposals automatically while typing");
		automaticProposals.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		new Label(page, SWT.NONE).setText("AI Helper API key:");
		apiKey = new Text(page, SWT.BORDER | SWT.PASSWORD);
		apiKey.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		refresh();
		return page;
	}

	@Override
	public void refresh() {
		automaticProposals.setSelection(AppSettings.getInstance().getShellSettings().isShowAutomaticProposals());
		SettingsKey node = SettingsRegistry.getInstance().node("aiHelper");
		String iv = node.get("iv");
		String key = node.get("encryptedPassword");
		// The field stays empty unless both entries are present and the encrypted one is
		// non-empty; the two are decoded and decrypted together, so they must come from the same
		// save.
		apiKey.setText(iv == null || key == null || key.isEmpty() ? ""
				: new EncryptedCredentials(Base64.getDecoder().decode(key), Base64.getDecoder().decode(iv)).getPlainText());
	}

	/** Writes the choices to the settings; the dialog saves them. */
	@Override
	public ValidationError validate() {
		AppSettings.getInstance().getShellSettings().setShowAutomaticProposals(automaticProposals.getSelection());
		SettingsKey node = SettingsRegistry.getInstance().node("aiHelper");
		// A field that is empty or only whitespace gives no credentials; otherwise the trimmed
		// text is encrypted, so " abc " is stored as "abc".
		EncryptedCredentials credentials = apiKey.getText().isBlank() ? null : new EncryptedCredentials(apiKey.getText().trim().toCharArray());
		// The encrypted bytes and the IV come from one credentials object and are written as a
		// pair; a blank key puts both as null.
		node.put("encryptedPassword", credentials == null ? null : Base64.getEncoder().encodeToString(credentials.getEncryptedPassword()));
		node.put("iv", credentials == null ? null : Base64.getEncoder().encodeToString(credentials.getIv()));
		return null;
	}
}
