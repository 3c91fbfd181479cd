package app.utils.connman;

import org.eclipse.swt.widgets.Shell;

/**
 * Makes the progress dialog for a connect to a SQL database and holds who is told once the
 * connection is open.
 */
public class ConnectDialogFactory
{
	private final Shell			shell;

	private ConnectionListener	listener;

	private ConnectionItem		settings;

	public ConnectDialogFactory(final Shell shell)
	{
		this.shell = shell;
	}

	public void setListener(final ConnectionListener listener)
	{
		this.listener = listener;
	}

	public ConnectionListener getListener()
	{
		return listener;
	}

	public void setSettings(final ConnectionItem settings)
	{
		this.settings = settings;
	}

	/**
	 * A progress dialog describing the connection, closing by itself on success
	 */
	public ProgressDialog createDialog()
	{
		final ProgressDialog dialog = new ProgressDialog(shell);
		if (settings != null) dialog.setConnection(settings);
		dialog.setShowResult(false);
		return dialog;
	}
}
