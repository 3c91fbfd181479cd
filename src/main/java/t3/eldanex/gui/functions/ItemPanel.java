/*
 * Shows the stored functions of one database as a name list beside a code editor, backed by the
 * function service. Selecting exactly one name loads its code and makes the editor writable; any
 * other selection clears the editor. The toolbar creates, saves, removes and reloads functions.
 * The public add, rename and remove methods change only the name list, keeping it in step with
 * changes made elsewhere.
 */
package t3.eldanex.gui.functions;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import t3.eldanex.gui.stats.ServerTab;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconName;

/**
 * The Stored Functions tab of a database: the functions on the left, the code of the selected one
 * on the right; functions are added, saved and removed here.
 */
public class ItemPanel extends ServerTab {

    private final String database;
    private final FunctionService service = AppWindow.getInstance().getController().getFunctionService();
    private final org.eclipse.swt.widgets.List names;
    private final StyledText code;

    private ItemPanel(Composite parent, Connection3 connection, String database) {
        super(parent, connection);
        this.database = database;
        ToolBar bar = (ToolBar) WidgetFactory.TOOLBAR.create(this);
        tool(bar, "New function", IconName.Add, this::newFunction);
        tool(bar, "Save function", IconName.Save, this::save);
        tool(bar, "Remove functions", IconName.Delete, this::remove);
        tool(bar, "Refresh", IconName.Refresh, this::reload);
        SashForm sash = new SashForm(this, SWT.HORIZONTAL);
        sash.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        names = new org.eclipse.swt.widgets.List(sash, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
        code = new StyledText(sash, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        // The list takes one quarter of the width and the editor three quarters.
        sash.setWeights(1, 3);
        names.addListener(SWT.Selection, e -> showCode());
        // All widgets must exist before this first load fills the list.
        reload();
    }

    public static ItemPanel create(Composite parent, AppWindow appWindow, Connection3 connection, String database) {
        return new ItemPanel(parent, connection, database);
    }

    @Override
    public String getDatabaseName() {
        return database;
    }

    public void reload() {
        // The selection is taken before loading, so the same names are selected again in the
        // refreshed list and their code is shown.
        String[] selected = names.getSelection();
        background("Stored Functions", () -> service.listFunctions(getConnection(), database), list -> {
            names.setItems(list.toArray(String[]::new));
            selectFunctions(Arrays.asList(selected));
        });
    }

    public void selectFunctions(List<String> functions) {
        names.setSelection(functions.toArray(String[]::new));
        showCode();
    }

    private void showCode() {
        String[] selected = names.getSelection();
        // With exactly one name selected, its code is fetched now; with none or several, the
        // editor is emptied and made read-only.
        code.setText(selected.length == 1 ? String.valueOf(service.getCode(getConnection(), database, selected[0])) : "");
        code.setEditable(selected.length == 1);
    }

    private void newFunction() {
        String name = DialogHelper.askNewName(getShell(), "");
        if (name != null) {
            try {
                // A new function starts with an empty function body; if saving fails, the error is
                // shown and nothing else changes.
                service.saveFunction(getConnection(), database, name, "function () {\n}");
            } catch (RuntimeException e) {
                DialogHelper.showError(getShell(), e);
                return;
            }
            // Only after the save succeeds is AppWindow given the new name and the name selected
            // here.
            AppWindow.getInstance().addField(getConnection(), database, name);
            selectFunctions(List.of(name));
        }
    }

    private void save() {
        String[] selected = names.getSelection();
        if (selected.length == 1) {
            try {
                service.saveFunction(getConnection(), database, selected[0], code.getText());
            } catch (RuntimeException e) {
                DialogHelper.showError(getShell(), e);
            }
        }
    }

    private void remove() {
        List<String> selected = Arrays.asList(names.getSelection());
        // Nothing happens without a selection or when the user declines.
        if (!selected.isEmpty() && DialogHelper.confirm(getShell(), DialogHelper.removeConfirmation(selected))) {
            // AppWindow drops the names only when the deletion succeeds; otherwise the failure is
            // shown.
            service.removeFunctions(getConnection(), database, selected,
                    () -> AppWindow.getInstance().removeFields(getConnection(), database, selected),
                    e -> MessageDialogs.showError(getShell(), "Remove functions", "Failed to remove function(s).", e));
        }
    }

    public void addFunction(String name) {
        // A name already listed is not added twice.
        if (names.indexOf(name) < 0) {
            names.add(name);
        }
    }

    public void renameFunction(String oldName, String newName) {
        int index = names.indexOf(oldName);
        // An old name that is not listed is ignored.
        if (index >= 0) {
            names.setItem(index, newName);
        }
    }

    public void removeFunctions(List<String> functions) {
        functions.forEach(f -> {
            // List.remove(String) throws when the item is absent, so only listed names are
            // removed.
            if (names.indexOf(f) >= 0) {
                names.remove(f);
            }
        });
        // The removed names may have been selected, so the code pane is brought up to date.
        showCode();
    }
}
