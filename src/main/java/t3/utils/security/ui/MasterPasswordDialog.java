/*
 * Asks for the master password in a JFace dialog; with confirm set it shows a second field that
 * must match. The OK button is enabled only while the input is valid, rechecked on every edit of
 * either field. The password is read as characters when OK is pressed and kept for getPassword.
 */
package t3.utils.security.ui;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for the master password: a new one with its confirmation, or, to unlock the key store, only
 * the password. open() returns 0 when the user confirms.
 */
public class MasterPasswordDialog extends Dialog {
	private final String title;
	private final String buttonLabel;
	private final boolean confirm;
	private PasswordFields fields;
	/**
	 * Stays null until OK is pressed, so a cancelled dialog leaves it null.
	 */
	private char[] password;

	public MasterPasswordDialog(Shell parent, String title, String buttonLabel) {
		// Without the flag, the confirmation field is asked for.
		this(parent, title, buttonLabel, true);
	}

	public MasterPasswordDialog(Shell parent, String title, String buttonLabel, boolean confirm) {
		super(parent);
		this.title = title;
		this.buttonLabel = buttonLabel;
		this.confirm = confirm;
	}

	public char[] getPassword() {
		return password;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		// PasswordFields creates the confirmation text only when confirm is set, so its listener
		// below is added only then.
		fields = new PasswordFields(area, confirm);
		fields.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		fields.passwordText.addModifyListener(e -> updateButton());
		if (confirm) {
			fields.confirmText.addModifyListener(e -> updateButton());
		}
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, buttonLabel, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		// The area is created before the buttons, so the first check can run only now; with empty
		// fields it disables OK.
		updateButton();
	}

	@Override
	protected void okPressed() {
		// Read before super.okPressed, which closes the dialog and disposes the text fields.
		password = fields.passwordText.getTextChars();
		super.okPressed();
	}

	/**
	 * OK needs a password, equal to its confirmation when one is asked for.
	 */
	private void updateButton() {
		String text = fields.passwordText.getText();
		// Example: "abc" confirmed as "abd" keeps OK disabled; without confirmation any non-empty
		// text enables it.
		getButton(IDialogConstants.OK_ID).setEnabled(!text.isEmpty() && (!confirm || text.equals(fields.confirmText.getText())));
	}
}
