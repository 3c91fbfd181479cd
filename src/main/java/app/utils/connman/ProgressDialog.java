package app.utils.connman;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.gui.dialogs.BaseDialog;

/**
 * Shows the progress of a connect: the messages of the connector, a busy bar and Cancel. It closes
 * by itself when the connect succeeds, unless the result is to be shown; a failure stays visible
 * until the user closes the dialog. The messages may come from any thread.
 */
public class ProgressDialog extends BaseDialog implements StatusLogger
{
	private final List<String>	lines		= new ArrayList<>();

	private String				title		= "Connecting";

	private String				target		= "";

	private boolean				showResult	= true;

	private LockState			lock		= LockState.UNLOCKED;

	private Runnable			onCancel;

	private Text				output;

	private ProgressBar			bar;

	private volatile boolean	failed;

	private volatile boolean	succeeded;

	public ProgressDialog(final Shell parentShell)
	{
		super(parentShell, false);
	}

	public void setConnection(final ConnectionItem connection)
	{
		setDescription("Connecting to " + connection.getName(), connection.getAddress(true));
	}

	public void setDescription(final String title, final String target)
	{
		this.title = title;
		this.target = target;
	}

	/**
	 * With false the dialog closes as soon as the connect succeeds
	 */
	public void setShowResult(final boolean showResult)
	{
		this.showResult = showResult;
	}

	public void setLocked(final LockState lock)
	{
		this.lock = lock;
	}

	public void setOnCancel(final Runnable onCancel)
	{
		this.onCancel = onCancel;
	}

	/**
	 * Forgets the messages and the outcome, so the dialog can show another run
	 */
	public void reset()
	{
		synchronized (lines)
		{
			lines.clear();
		}
		failed = false;
		succeeded = false;
		ui(() -> {
			output.setText("");
			bar.setVisible(true);
			getButton(IDialogConstants.CANCEL_ID).setText(IDialogConstants.CANCEL_LABEL);
		});
	}

	@Override
	public int open()
	{
		// A connect that succeeded before the dialog was opened needs no dialog.
		if (succeeded && !showResult) return OK;
		return super.open();
	}

	@Override
	protected void configureShell(final Shell shell)
	{
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(final Composite parent)
	{
		final Composite area = (Composite) super.createDialogArea(parent);
		final Label label = new Label(area, SWT.NONE);
		label.setText(target + (lock == LockState.LOCKED ? "  (read-only)" : ""));
		bar = new ProgressBar(area, SWT.INDETERMINATE);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		output = new Text(area, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.WRAP | SWT.BORDER);
		final GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = 480;
		data.heightHint = 140;
		output.setLayoutData(data);
		synchronized (lines)
		{
			output.setText(String.join("\n", lines));
		}
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(final Composite parent)
	{
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
	}

	@Override
	protected void cancelPressed()
	{
		if (!failed && !succeeded && onCancel != null) onCancel.run();
		super.cancelPressed();
	}

	@Override
	public String getSource()
	{
		return title;
	}

	@Override
	public void log(final String message, final boolean fatal, final Throwable exception, final boolean preventWrap)
	{
		if (fatal) failed = true;
		print(exception == null || message.contains(String.valueOf(exception.getMessage())) ? message : message + "\n" + exception.getMessage());
	}

	@Override
	public void print(final String message)
	{
		synchronized (lines)
		{
			lines.add(message);
		}
		ui(() -> output.append((output.getCharCount() == 0 ? "" : "\n") + message));
	}

	/**
	 * Shows the outcome: closes on success unless the result is to be shown; otherwise stops the
	 * busy bar and turns Cancel into Close
	 */
	@Override
	public void flush()
	{
		if (!failed) succeeded = true;
		ui(() -> {
			if (succeeded && !showResult)
			{
				setReturnCode(OK);
				close();
				return;
			}
			bar.setVisible(false);
			getButton(IDialogConstants.CANCEL_ID).setText(IDialogConstants.CLOSE_LABEL);
		});
	}

	private void ui(final Runnable task)
	{
		Display.getDefault().asyncExec(() -> {
			if (output != null && !output.isDisposed()) task.run();
		});
	}
}
