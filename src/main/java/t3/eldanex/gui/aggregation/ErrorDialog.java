/*
 * A resizable dialog with a wrapped message and a single OK button. When a script is given, it
 * also shows the script in a read-only, scrollable text box. configureShell sets the title and
 * createDialogArea builds the body.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;

/**
 * Shows an error with the script text it is about, when there is one.
 */
class ErrorDialog extends Dialog {
	private final String title;
	private final String message;
	private final String script;

	ErrorDialog(Shell shell, String title, String message, String script) {
		super(shell);
		this.title = title;
		this.message = message;
		this.script = script;
		// The style is added in the constructor, before the shell exists, so it applies when the
		// shell is created; RESIZE lets the script box be enlarged.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Label label = new Label(area, SWT.WRAP);
		// A WRAP label needs a width hint to wrap; without one it asks for the width of its text
		// on a single line.
		label.setLayoutData(LayoutDataBuilder.create().grab(true, false).hint(WidgetUtils.scale(450), SWT.DEFAULT).build());
		label.setText(message);
		// A null script shows the message alone, while an empty string still shows an empty box.
		if (script != null) {
			Text text = new Text(area, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
			// Grabbing in both directions gives the text box the space gained when the dialog is
			// resized.
			text.setLayoutData(LayoutDataBuilder.create().grab(true, true).hint(WidgetUtils.scale(450), WidgetUtils.scale(200)).build());
			text.setText(script);
		}
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}
}
