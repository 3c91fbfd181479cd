package t3.eldanex.gui.common.aggregation;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.docking.WidgetUtils;

/**
 * An error message with the text that caused it (a query or script) shown below it, read-only.
 */
public class ErrorDialog extends MessageDialog {
	private final String details;

	/**
	 * @param details the offending text, or null for none
	 */
	public ErrorDialog(Shell parent, String title, String message, String details) {
		super(parent, title, null, message, ERROR, 0, IDialogConstants.OK_LABEL);
		this.details = details;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected Control createCustomArea(Composite parent) {
		if (details == null || details.isEmpty()) {
			return null;
		}
		Text text = new Text(parent, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		text.setText(details);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = WidgetUtils.scale(120);
		data.widthHint = WidgetUtils.scale(420);
		text.setLayoutData(data);
		return text;
	}
}
