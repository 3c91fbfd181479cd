package app.utils.connman;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The progress window of a connect started from the connection manager. It doesn't block; Cancel
 * runs the reset callback, and the completion callback runs once the connect has an outcome.
 */
public class ConnectTask extends ProgressDialog {
    private Runnable completionCallback;

    public ConnectTask(Shell shell) {
        super(shell);
        setBlockOnOpen(false);
        setShowResult(false);
    }

    public void setResetCallback(Runnable resetCallback) {
        setOnCancel(resetCallback);
    }

    public void setCompletionCallback(Runnable completionCallback) {
        this.completionCallback = completionCallback;
    }

    @Override
    public void flush() {
        super.flush();
        if (completionCallback != null) Display.getDefault().asyncExec(completionCallback);
    }
}
