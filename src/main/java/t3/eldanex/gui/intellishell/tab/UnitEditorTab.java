/*
 * Builds a three-column form with the unit's source, an editable target file path with a browse
 * button, and an area below that first shows a connecting message. A daemon thread fetches the
 * source connection, then replaces that message with a QueryBuilderPanel whose editor loads the
 * unit and whose shell session is connected in the background. Edits to the target call onChange,
 * which is also handed to the editor's loadFile.
 */
package t3.eldanex.gui.intellishell.tab;

import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import t3.eldanex.gui.editor.QueryBuilderPanel;
import t3.eldanex.gui.script.model.ScriptJobUnit;
import t3.eldanex.gui.script.model.ScriptTarget;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.export.ExportContainer;
import t3.utils.export.ExportSettings;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Edits one unit of a script task: its target file and its script, in an IntelliShell of the
 * unit's source connection, where the script can also be tried out.
 */
class UnitEditorTab extends Composite {

    private final ScriptJobUnit unit;
    private final Runnable onChange;
    private final Composite editorArea;
    /**
     * Null until openShell has built it, and stays null when the connection is not available.
     */
    private QueryBuilderPanel panel;

    UnitEditorTab(CTabFolder folder, ScriptJobUnit unit, Runnable onChange, Supplier<ExportSettings> settings) {
        super(folder, SWT.NONE);
        this.unit = unit;
        this.onChange = onChange;
        setLayout(LayoutBuilder.create().columns(3).margins(8, 8).build());
        new Label(this, SWT.NONE).setText("Source:");
        Label source = new Label(this, SWT.NONE);
        source.setText(unit.getSource().getRootName() + " / " + unit.getSource().getDatabaseName());
        // Spans the two columns used by the target field and the browse button on the next row.
        source.setLayoutData(LayoutDataBuilder.create().span(2, 1).grab(true, false).build());
        new Label(this, SWT.NONE).setText("Target file:");
        Text target = new Text(this, SWT.BORDER);
        target.setText(unit.getTargetFilePath() == null ? "" : unit.getTargetFilePath());
        target.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        target.addListener(SWT.Modify, e -> {
            // Runs on every keystroke: a blank path clears the unit's target, any other text
            // becomes a new file target, and onChange is told each time.
            unit.setTarget(target.getText().isBlank() ? null : new ScriptTarget(new ExportContainer(ExportContainer.FILE, target.getText())));
            onChange.run();
        });
        Button browse = new Button(this, SWT.PUSH);
        browse.setText("Browse...");
        browse.addListener(SWT.Selection, e -> {
            FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
            String path = dialog.open();
            if (path != null) {
                // Setting the text fires the Modify listener, so a chosen path reaches the unit
                // the same way as typed text.
                target.setText(path);
            }
        });
        editorArea = new Composite(this, SWT.NONE);
        editorArea.setLayout(LayoutBuilder.fillDefaults().build());
        editorArea.setLayoutData(LayoutDataBuilder.create().span(3, 1).grab(true, true).build());
        new Label(editorArea, SWT.NONE).setText("Connecting to " + unit.getSource().getRootName() + " ...");
        // The connection is fetched on its own thread so the form is not held up while it arrives.
        Thread connect = new Thread(this::openShell, "IntelliShell script unit");
        connect.setDaemon(true);
        connect.start();
    }

    /** Opens the source connection off the UI thread, then the shell panel on it. */
    private void openShell() {
        Connection3 connection = AppWindow.getInstance().getController().getConnection(unit.getSource().getConnectionId(), true);
        WidgetUtils.runIfAlive(editorArea, () -> {
            // Removes the connecting label before adding the panel or the error text.
            WidgetUtils.disposeChildren(editorArea);
            if (connection == null) {
                new Label(editorArea, SWT.WRAP).setText("The source connection is not available.");
            } else {
                panel = QueryBuilderPanel.create(editorArea, null, connection, unit.getSource().getDatabaseName(), null, null, null, null, true);
                panel.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
                panel.getEditor().loadFile(unit, onChange);
                // The shell session connects through the editor's runInBackground; a failure is
                // shown as an error dialog.
                panel.getEditor().runInBackground(() -> panel.getShellSession().connect(connection, unit.getSource().getDatabaseName(), null),
                        e -> MessageDialogs.showError(getShell(), "Unable to open shell", e));
            }
            // Needed because the children were replaced after the first layout.
            editorArea.layout(true, true);
        });
    }

    QueryBuilderPanel getSelectedPanel() {
        return panel;
    }

    /** Disposes the editor and its shell. */
    boolean closeTab(boolean force) {
        // force is not used; the tab always closes and reports true.
        if (!isDisposed()) {
            dispose();
        }
        return true;
    }
}
