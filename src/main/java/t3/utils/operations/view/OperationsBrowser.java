package t3.utils.operations.view;

import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import app.eldanex.gui.AppWindow;
import t3.utils.operations.OperationsSource;
import t3.utils.tasks.ProgressTask;

/**
 * The operations in a tab of their own: the list, and the description and log of the selected one.
 */
public final class OperationsBrowser {

    private OperationsBrowser() {
    }

    /** The weights split the list and the log; vertical puts the log below the list. */
    public static Control create(Composite parent, AppWindow appWindow, List weights, boolean vertical) {
        SashForm sash = new SashForm(parent, vertical ? SWT.VERTICAL : SWT.HORIZONTAL);
        OperationsTable table = new OperationsTable(sash, new OperationsSource(task -> appWindow.getController().notifyTask(task.getId())));
        Text log = new Text(sash, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.WRAP);
        table.addListener((ISelectionChangedListener) e -> {
            ProgressTask task = table.getSelection();
            log.setText(task == null ? "" : String.join("\n", task.getDescription()) + "\n\n" + String.join("\n", task.getLog()));
        });
        if (weights != null && weights.size() == 2) sash.setWeights(weights.stream().mapToInt(w -> ((Number) w).intValue()).toArray());
        return sash;
    }
}
