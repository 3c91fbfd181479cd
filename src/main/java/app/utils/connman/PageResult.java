/*
 * Asks the user where to save, turns the whole item list into one XML document through
 * ConnectionConfig's XStream and writes it as UTF-8. It then reports how many connections were
 * written. setItems has to be called before open, or an empty list is exported.
 */
package app.utils.connman;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Exports connections to an XML file chosen by the user, in the form the import reads back.
 */
public class PageResult {
    private final Shell shell;
    private final ConnectionManagerBase manager;
    private List<ConnectionItem> items = new ArrayList<>();

    public PageResult(Shell shell, ConnectionManagerBase manager) {
        this.shell = shell;
        this.manager = manager;
    }

    public void setItems(Collection<ConnectionItem> items) {
        // The items are copied, so changes to the caller's collection after this call don't change
        // what open writes.
        this.items = new ArrayList<>(items);
    }

    /**
     * Asks for the file and writes it; returns CANCEL when no file was chosen or written.
     */
    public int open() {
        FileDialog dialog = new FileDialog(shell, SWT.SAVE);
        dialog.setText("Export Connections");
        dialog.setFilterExtensions(new String[] {"*.xml", "*.*"});
        dialog.setFileName("connections.xml");
        // With overwrite on, the dialog asks the user before it replaces an existing file.
        dialog.setOverwrite(true);
        String file = dialog.open();
        // A null path means the user cancelled, so nothing is written.
        if (file == null) return Window.CANCEL;
        try {
            Files.writeString(Path.of(file), ConnectionConfig.xstream().toXML(items), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A failed write shows the error and counts as cancelled, so no success message
            // follows.
            MessageDialogs.showError(shell, "Export Connections", e);
            return Window.CANCEL;
        }
        MessageDialogs.showInfo(shell, "Export Connections", items.size() + " connection(s) exported to " + file);
        return Window.OK;
    }
}
