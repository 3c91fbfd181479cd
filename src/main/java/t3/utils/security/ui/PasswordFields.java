/*
 * Builds a two-column SWT grid of label and masked text field rows: one row for the master
 * password and, when the confirm flag is true, a second row for its confirmation. When the flag is
 * false, confirmText stays null.
 */
package t3.utils.security.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A master password field and, unless left out, its confirmation field, each with a label.
 */
public class PasswordFields extends Composite {
	public final Text passwordText;
	/** Null when the confirmation is left out. */
	public final Text confirmText;

	/**
	 * Always includes the confirmation row.
	 */
	public PasswordFields(Composite parent) {
		this(parent, true);
	}

	public PasswordFields(Composite parent, boolean confirm) {
		super(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		// Zero margins mean the composite adds no space around its grid.
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		passwordText = addField("Master password:");
		// Callers must null-check confirmText when the composite is built with confirm set to
		// false.
		confirmText = confirm ? addField("Confirm password:") : null;
	}

	private Text addField(String label) {
		new Label(this, SWT.NONE).setText(label);
		Text text = new Text(this, SWT.BORDER | SWT.PASSWORD);
		// The field fills and takes up the spare width of its column, and widthHint sets its
		// preferred width.
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 250;
		text.setLayoutData(data);
		return text;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The state is passed to every child label and field as well as to the composite itself.
		super.setEnabled(enabled);
		for (Control child : getChildren()) {
			child.setEnabled(enabled);
		}
	}
}
