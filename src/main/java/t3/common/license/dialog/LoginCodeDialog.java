/*
 * Collects a pasted login code and signs in through the ConnectionInfo it was given, handling the
 * result in a completion callback. Pressing OK trims the text, disables OK, hides the error label
 * and starts signInWithCode. When that completes, the callback returns to the UI thread through
 * WidgetUtils.asyncExec. On success it closes the dialog; on failure it re-enables OK and shows
 * the error. Cancel goes to the base class handling.
 */
package t3.common.license.dialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.common.account.ConnectionInfo;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.dialogs.BaseDialog;

public class LoginCodeDialog extends BaseDialog {
    /**
     * Both widgets stay null until createDialogArea runs, and buttonPressed relies on that having
     * happened.
     */
    private Text codeText = null;
    private Label errorLabel = null;

    private final ConnectionInfo loginService;

    public LoginCodeDialog(Shell shell, ConnectionInfo loginService) {
        super(shell);
        this.loginService = loginService;
    }

    @Override
    protected boolean isResizable() {
        return false;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Paste login code here");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        final Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(LayoutBuilder.fillDefaults().columns(1).equalWidth(false).margins(5, 5).spacing(5, 5).build());

        codeText = new Text(container, SWT.BORDER);
        codeText.setLayoutData(LayoutDataBuilder.swtDefaults().align(4, 4).grab(true, true).hint(200, -1).build());

        errorLabel = new Label(container, SWT.NONE);
        errorLabel.setText("Sorry, something went wrong.\nPlease try to sign in again or contact support.");
        errorLabel.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
        errorLabel.setVisible(false);

        return container;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == IDialogConstants.OK_ID) {
            String loginCode = codeText.getText().trim();
            // Empty or whitespace-only input is ignored, so the dialog stays open and no error is
            // shown.
            if (loginCode.isEmpty()) {
                return;
            }

            Button okButton = getButton(IDialogConstants.OK_ID);
            // Keeping OK disabled while a sign-in is pending stops a second press from starting
            // another request.
            okButton.setEnabled(false);
            errorLabel.setVisible(false);

            // The completion callback may run off the UI thread, so every widget change is posted
            // through asyncExec.
            loginService.signInWithCode(loginCode).whenComplete((loggedIn, ex) -> {
                if (ex == null) {
                    WidgetUtils.asyncExec((Runnable) this::close);
                } else {
                    WidgetUtils.asyncExec((Runnable) () -> {
                        // The dialog may have been closed before the failure arrives, so disposed
                        // widgets are left untouched.
                        if (okButton.isDisposed() || errorLabel.isDisposed()) {
                            return;
                        }
                        okButton.setEnabled(true);
                        errorLabel.setVisible(true);
                    });
                }
            });
        } else {
            super.buttonPressed(buttonId);
        }
    }

    @Override
    protected void initializeBounds() {
        super.initializeBounds();
        // The first laid-out size becomes the minimum, so the shell cannot shrink below its
        // content.
        getShell().setMinimumSize(getShell().getSize());
    }
}
