/*
 * Input dialog that renameFolder uses to ask for a folder's new name. It keeps the manager and the
 * item being renamed, and when created it fills the text field with that item's current name.
 */
package app.utils.connman;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Shell;

class RenameConnectionDialog extends InputDialog
{

	final ConnectionManagerBase	manager;

	final ConnectionItem				connection;

	RenameConnectionDialog(final ConnectionManagerBase manager, final Shell parentShell, final String dialogTitle, final String dialogMessage, final String initialValue, final IInputValidator validator, final ConnectionItem connection)
	{
		super(parentShell, dialogTitle, dialogMessage, initialValue, validator);
		this.manager = manager;
		this.connection = connection;
	}

	@Override
	public void create()
	{
		// super.create builds the text widget, so getText can only be used after it.
		super.create();
		getText().setText(connection.getName());
	}
}
