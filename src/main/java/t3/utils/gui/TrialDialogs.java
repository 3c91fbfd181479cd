/*
 * Logs the disabled feature and shows an information dialog with a single OK button. The dialog's
 * body is a wrapping SWT Link built from the given text, so its anchors become clickable and open
 * with the system's default program.
 */
package t3.utils.gui;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.utils.Feature;

/**
 * Tells the user that a feature is not part of their edition.
 */
public final class TrialDialogs {

    private TrialDialogs() {
    }

    /** Shows the text, whose &lt;a href&gt; links open in the browser. */
    public static void showFeatureDisabled(Shell shell, String title, String text, Feature feature) {
        Logger.info("{} is not available in this edition", feature);
        // The message is null, so the text appears only once, in the custom area, and button 0 is
        // the default.
        new MessageDialog(shell, title, null, null, MessageDialog.INFORMATION, 0, IDialogConstants.OK_LABEL) {
            @Override
            protected Control createCustomArea(Composite parent) {
                Link link = new Link(parent, SWT.WRAP);
                link.setText(text);
                GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
                // The width hint makes long text wrap rather than widen the dialog.
                data.widthHint = 420;
                link.setLayoutData(data);
                // For a Link selection, e.text is the href of the clicked anchor.
                link.addListener(SWT.Selection, e -> Program.launch(e.text));
                return link;
            }
        }.open();
    }
}
