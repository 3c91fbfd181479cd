/*
 * Shows a legend dialog with one row per status passed to the constructor: a bordered colour
 * swatch, then the status label and description, with a single Close button. configureShell
 * applies the title and createDialogArea builds the rows. Each swatch owns the Color made for it
 * and frees that Color when the swatch is disposed.
 */
package t3.compare.ui;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;

/**
 * Explains the colours of the given comparison statuses.
 */
public class DiffLegendDialog extends Dialog {
    private final String title;
    private final DiffStatus[] statuses;

    public DiffLegendDialog(Shell shell, String title, DiffStatus... statuses) {
        super(shell);
        this.title = title;
        this.statuses = statuses;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(LayoutBuilder.create().columns(2).spacing(10, 6).margins(12, 12).build());
        // The area has two columns and each status adds exactly two labels, swatch then text, so
        // every status fills one row; an empty statuses array leaves the area empty.
        for (DiffStatus status : statuses) {
            Label swatch = new Label(area, SWT.BORDER);
            swatch.setLayoutData(LayoutDataBuilder.create().hint(24, 16).build());
            // A new Color is made for each swatch, and the dispose listener below frees it
            // together with its swatch.
            Color color = new Color(swatch.getDisplay(), status.getColor());
            swatch.setBackground(color);
            swatch.addDisposeListener(e -> color.dispose());
            new Label(area, SWT.NONE).setText(status.getLabel() + ": " + status.getDescription());
        }
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The only button carries OK_ID with the Close label, so closing the dialog this way
        // returns OK.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
    }
}
