package app.utils.connman;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Status of a connect made without a progress dialog: messages go to the log, and a failure is
 * shown in an error dialog over the given shell once the connect is over.
 */
public class DefaultStatusLogger implements StatusLogger
{
	private final Shell			shell;

	private final StringBuilder	errors	= new StringBuilder();

	public DefaultStatusLogger(final Shell shell)
	{
		this.shell = shell;
	}

	@Override
	public String getSource()
	{
		return "Connection";
	}

	@Override
	public void log(final String message, final boolean fatal, final Throwable exception, final boolean preventWrap)
	{
		if (fatal)
		{
			Logger.error(exception, message);
			synchronized (errors)
			{
				errors.append(errors.length() == 0 ? "" : "\n").append(message);
			}
		}
		else
		{
			Logger.warn(exception, message);
		}
	}

	@Override
	public void print(final String message)
	{
		Logger.info(message);
	}

	@Override
	public void flush()
	{
		final String text;
		synchronized (errors)
		{
			text = errors.toString();
			errors.setLength(0);
		}
		if (!text.isEmpty() && shell != null && !shell.isDisposed())
		{
			Display.getDefault().asyncExec(() -> {
				if (!shell.isDisposed()) MessageDialogs.showError(shell, "Connection Failed", text);
			});
		}
	}
}
