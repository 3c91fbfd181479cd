/*
 * Builds the keymap page of the preferences dialog and serves as the FilterableView for its filter
 * panel. When the controls are built, a KeymapManager is loaded from the stored keymap settings.
 * The tree's context menu, the shortcut dialog and the import, reset and remove buttons all change
 * that in-memory copy, and validate copies it back into the settings. getVisibleActions and
 * getVisibleCategories give the non-hidden actions and the categories on their paths, narrowed
 * while the filter panel is open. While a filter has text the tree is kept fully expanded, and the
 * earlier expansion is restored once the filter is cleared.
 */
package t3.utils.gui.preferences;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.utils.AppInfo;
import t3.utils.Clipboard;
import t3.utils.FileDialogFilters;
import t3.utils.JsonUtils;
import t3.utils.Platform;
import t3.utils.TextUtils2;
import t3.utils.actions.ActionCategory;
import t3.utils.keymap.ActionFilter;
import t3.utils.shortcuts.Action2;
import t3.utils.actions.KeyStroke;
import t3.utils.keymap.KeymapManager;
import t3.utils.docking.FileDialogBuilder;
import t3.utils.docking.FileRevealer;
import t3.utils.docking.Alerts;
import t3.utils.docking.WidgetFactory;
import t3.utils.gui.EditorActivation;
import t3.utils.gui.FilterableView;
import t3.utils.gui.KeymapFilterPanel;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.settings.AppSettings;

class KeymapPreferences implements PreferencePage, FilterableView {

    /**
     * Working copy of every shortcut; edits land here and reach AppSettings only through validate.
     */
    final KeymapManager keymap = new KeymapManager();

    private KeymapFilterPanel keymapFilter;
    /**
     * Set while a filter is active, so that the expansion snapshot is taken only on entering the
     * filtered state.
     */
    private boolean expandAllActive = false;

    Composite rootComposite;
    private TreeViewer treeViewer;
    /**
     * The tree's expanded elements as captured when a filter first became active, restored when it
     * is cleared.
     */
    private Object[] expandedElements = null;

    KeymapPreferences() {}

    @Override
    public Composite createControl(Composite composite) {
        // Each build of the controls starts from the stored keymap settings.
        keymap.load(AppSettings.getInstance().getKeymapSettings().toMap());

        rootComposite = new Composite(composite, SWT.NONE);
        rootComposite.setLayout(LayoutBuilder.create().spacing(10, 10).build());

        Label label = new Label(rootComposite, SWT.WRAP);
        label.setText("Here you can customize the keymap used by "
                + AppInfo.getName()
                + ". "
                + "You can define up to three shortcuts for each action.\n"
                + "You can also choose to completely disable actions by removing all defined shortcuts.\n\n"
                + "Note: If multiple actions share the same shortcut, not all of the actions might be executed.");

        keymapFilter = new KeymapFilterPanel(rootComposite, SWT.NONE, this, false, false, false, true);

        Composite comp = new Composite(rootComposite, SWT.NONE);
        // The TreeColumnLayout on the wrapper composite splits the width 60 to 40 between the
        // action name column and the shortcut column.
        Tree tree = (Tree) WidgetFactory.TREE.create(comp);
        TreeColumn nameCol = new TreeColumn(tree, SWT.NONE);
        TreeColumn shortcutCol = new TreeColumn(tree, SWT.NONE);
        TreeColumnLayout columnLayout = new TreeColumnLayout();

        columnLayout.setColumnData(nameCol, new ColumnWeightData(60));
        columnLayout.setColumnData(shortcutCol, new ColumnWeightData(40));
        comp.setLayout(columnLayout);

        comp.setLayoutData(LayoutDataBuilder.create()
                .grab(true, true)
                .build());

        // One menu serves the whole tree, and initContextMenu rebuilds its items each time it
        // opens.
        Menu menu = new Menu(tree);

        tree.setMenu(menu);

        treeViewer = new TreeViewer(tree);
        // Double-clicking a node with children toggles it. An expanded node collapses along with
        // all its descendants, while a collapsed one opens only one level.
        treeViewer.addDoubleClickListener(event -> {
            IStructuredSelection selection = (IStructuredSelection) event.getSelection();

            if (selection != null && !selection.isEmpty()) {
                Object element = selection.getFirstElement();
                ITreeContentProvider tcp = (ITreeContentProvider) treeViewer.getContentProvider();

                if (tcp.hasChildren(element)) {
                    if (treeViewer.getExpandedState(element)) {
                        treeViewer.collapseToLevel(element, TreeViewer.ALL_LEVELS);
                    } else {
                        treeViewer.expandToLevel(element, 1);
                    }
                }
            }
        });

        TreeViewerEditor.create(
                treeViewer,
                new EditorActivation(treeViewer),
                40);

        TreeViewerColumn column = new TreeViewerColumn(treeViewer, nameCol);

        column.setLabelProvider(new ActionLabelProvider(this));

        column = new TreeViewerColumn(treeViewer, shortcutCol);
        column.setLabelProvider(new ShortcutLabelProvider(this));

        // Editing on the shortcut column goes through ContextMenuShower, which is given the same
        // menu the tree uses.
        column.setEditingSupport(new ContextMenuShower(this, treeViewer, menu));

        ActionTreeContentProvider contentProvider = new ActionTreeContentProvider(this);

        treeViewer.setContentProvider(contentProvider);
        // The fresh Object carries no data of its own. Setting it makes the viewer ask the content
        // provider, which was built with this page, for its rows.
        treeViewer.setInput(new Object());

        initContextMenu(menu, treeViewer);

        Composite bottomComposite = new Composite(rootComposite, SWT.NONE);

        bottomComposite.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        // The column count matches the children. The spacer label plus export, import, reset and
        // remove-all make 5, and the development-only Excel button makes 6.
        bottomComposite.setLayout(LayoutBuilder.create().columns(AppInfo.isDevelopment() ? 6 : 5).build());

        Label stuff = new Label(bottomComposite, SWT.NONE);

        // The empty label grabs the spare width, pushing the buttons to the right.
        stuff.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

        if (AppInfo.isDevelopment()) {
            Button excelButton = new Button(bottomComposite, SWT.NONE);

            excelButton.setText("Dev option: Copy for Excel");
            excelButton.setToolTipText(
                    "Copies the above keymap to the clipboard, ready to be pasted into an Excel sheet.");
            excelButton.addSelectionListener(
                    SelectionListener.widgetSelectedAdapter(event -> {
                        StringBuilder sb = new StringBuilder();

                        // Every action is listed, hidden ones included, one line each with
                        // tab-separated cells: category path, description, Hidden or Visible, then
                        // one cell per shortcut. An action with two shortcuts gives four tabs on
                        // its line. With no shortcuts it still ends with a tab after the
                        // visibility cell.
                        for (Action2 action : Action2.values()) {
                            String description = action.getDescription();
                            ActionCategory category = action.getCategory();
                            List<KeyStroke> shortcuts = keymap.getShortcuts(action);

                            sb.append(categoryPath(category))
                                    .append('\t')
                                    .append(description)
                                    .append('\t')
                                    .append(action.isHidden() ? "Hidden" : "Visible")
                                    .append('\t')
                                    .append(shortcuts.stream()
                                            .map(KeyStroke::getLabel)
                                            .collect(Collectors.joining("\t")))
                                    .append('\n');
                        }

                        Clipboard.copyText(sb.toString());
                    }));
        }

        Button exportButton = new Button(bottomComposite, SWT.NONE);
        exportButton.setText("Export keymap");
        exportButton.setToolTipText(
                "Export the above keymap to a file which can later be imported again.");

        exportButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
            final Shell shell = treeViewer.getTree().getShell();
            String title = "Export " + AppInfo.getName() + " keymap";
            // The save dialog returns null on cancel, which ends the export with nothing written.
            String initialPath = new Alerts(shell, title)
                    .withFilters(FileDialogFilters.FILTER_XML, FileDialogFilters.ALL_FILES)
                    .fileName("myapp_keymap.xml")
                    .open();

            if (initialPath == null) {
                return;
            }

            // The keymap is written as JSON in UTF-8, the form the import handler parses back into
            // a Map.
            String json = JsonUtils.toJson(keymap.toMap());

            try {
                FileUtils.write(new File(initialPath), json, StandardCharsets.UTF_8);

                // The tree or shell may have been disposed while the file was written, so a
                // message is shown only when both are still alive.
                if (!treeViewer.getTree().isDisposed() && !shell.isDisposed()) {
                    String revealButton =
                            Platform.isMac() ? "Reveal in Finder..." : "Open in File Explorer...";

                    // Button 0 reveals the file, and button 1 (OK) is the default. The label of
                    // button 0 depends on the platform, and the path is passed through
                    // TextUtils2.abbreviate with a limit of 120.
                    int choice = MessageDialogs.open(
                            shell,
                            title,
                            "Successfully exported " + AppInfo.getName() + " keymap to:\n"
                                    + TextUtils2.abbreviate(initialPath, 120, "... "),
                            MessageDialog.INFORMATION,
                            new String[] {revealButton, IDialogConstants.OK_LABEL},
                            1);

                    if (choice == 0) {
                        FileRevealer.reveal(Paths.get(initialPath));
                    }
                }
            } catch (Exception e) {
                // Any failure during writing or the follow-up dialog is logged and reported
                // through one generic error dialog.
                Logger.error(e);

                if (!treeViewer.getTree().isDisposed() && !shell.isDisposed()) {
                    MessageDialog.openError(
                            shell,
                            title,
                            "An error occurred while exporting " + AppInfo.getName() + " keymap.");
                }
            }
        }));

        Button importButton = new Button(bottomComposite, SWT.NONE);
        importButton.setText("Import keymap");
        importButton.setToolTipText("Import keymap from a file which was previously exported.");

        importButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
            final Shell shell = treeViewer.getTree().getShell();
            String title = "Import " + AppInfo.getName() + " keymap";
            File file = new FileDialogBuilder(treeViewer.getTree().getShell(), title)
                    .withFilters(FileDialogFilters.FILTER_XML, FileDialogFilters.ALL_FILES)
                    .open();

            // A null file means the dialog was cancelled.
            if (file == null) {
                return;
            }

            try {
                // The whole file is read as text and parsed as JSON. The result is cast to Map, so
                // a top level that is not a JSON object throws and ends in the error dialog.
                Map map = (Map) JsonUtils.fromJson(Files.readString(file.toPath()));

                keymap.load(map);
                // Refreshing shows the loaded shortcuts; the stored settings stay untouched until
                // validate.
                treeViewer.refresh();
            } catch (Exception e) {
                Logger.error(e);

                if (!treeViewer.getTree().isDisposed() && !shell.isDisposed()) {
                    MessageDialog.openError(
                            shell,
                            title,
                            "An error occurred while importing " + AppInfo.getName() + " keymap.");
                }
            }
        }));

        Button resetButton = new Button(bottomComposite, SWT.NONE);
        resetButton.setText("Reset to default");
        resetButton.setToolTipText("Reset all shortcuts back to their default values.");

        resetButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
            // Only the working copy is reset. The stored settings change when validate runs.
            keymap.resetToDefaults();
            treeViewer.refresh();
        }));

        Button removeAllButton = new Button(bottomComposite, SWT.NONE);
        removeAllButton.setText("Remove all shortcuts");
        removeAllButton.setToolTipText("Remove all shortcuts from all actions.");
        // Clears every action, hidden ones included, leaving each with no shortcuts. The page text
        // describes that state as disabling the action.
        removeAllButton.addSelectionListener(
                SelectionListener.widgetSelectedAdapter(event -> {
                    // Set disabled keymaps for all actions
                    Arrays.stream(Action2.values()).forEach(keymap::clearShortcuts);
                    treeViewer.refresh();
                }));

        // Starts the filter panel case-sensitive with regex off, following the (caseSensitive,
        // regex) order that setFilterOptions uses.
        keymapFilter.setOptions(true, false);
        return rootComposite;
    }

    private void initContextMenu(final Menu menu, final TreeViewer treeViewer) {
        // Old items are disposed and new ones built each time the menu is shown, so the menu
        // always matches the current selection. Only the first selected item is considered.
        menu.addMenuListener(MenuListener.menuShownAdapter(event -> {
            for (MenuItem mi : menu.getItems()) {
                mi.dispose();
            }

            TreeItem[] selectedItems = treeViewer.getTree().getSelection();

            if (selectedItems != null && selectedItems.length >= 1) {
                Object selection = selectedItems[0].getData();

                // A category row gets two items that act on its whole category. An action row gets
                // items for its individual shortcuts.
                if (selection instanceof ActionCategory) {
                    MenuItem mi = new MenuItem(menu, SWT.NONE);

                    mi.setText("Remove all shortcuts");
                    mi.addSelectionListener(new RemoveCategoryActionsListener(this, selection, treeViewer));

                    mi = new MenuItem(menu, SWT.NONE);

                    mi.setText("Reset all shortcuts to default");
                    mi.addSelectionListener(new AddCategoryActionsListener(this, selection, treeViewer));
                } else if (selection instanceof Action2) {
                    List<KeyStroke> shortcuts = keymap.getShortcuts((Action2) selection);

                    // At most three shortcuts per action, so Add shortcut is offered only below
                    // that. An action with three shortcuts shows three Remove items, Remove all
                    // and Reset, five in all. One with none shows Add, Remove all and Reset.
                    if (shortcuts.size() < 3) {
                        MenuItem mi = new MenuItem(menu, SWT.NONE);

                        mi.setText("Add shortcut");
                        mi.addSelectionListener(new AddShortcutListener(this, selection, treeViewer));
                    }

                    for (KeyStroke keyStroke : shortcuts) {
                        MenuItem mi = new MenuItem(menu, SWT.NONE);

                        mi.setText("Remove " + keyStroke.getLabel());
                        mi.addSelectionListener(new RemoveShortcutListener(this, selection, keyStroke, treeViewer));
                    }

                    MenuItem mi = new MenuItem(menu, SWT.NONE);

                    mi.setText("Remove all");
                    mi.addSelectionListener(new RemoveActionListener(this, selection, treeViewer));

                    mi = new MenuItem(menu, SWT.NONE);
                    mi.setText("Reset shortcut to default");
                    mi.addSelectionListener(new AddActionListener(this, selection, treeViewer));
                }
            }
        }));
    }

    /**
     * Opens the shortcut dialog for the action and, on OK, settles conflicts with other actions
     * before adding the chosen keystroke.
     */
    void editShortcut(Action2 action, Shell shell, TreeViewer treeViewer) {
        AddShortcutDialog addDialog = new AddShortcutDialog(this, shell, action);

        if (addDialog.open() == Window.OK) {
            List<Action2> conflictingActions = addDialog.findConflictingActions();

            if (!conflictingActions.isEmpty()) {
                // Yes is the default. Choice 0 strips the keystroke from each conflicting action,
                // 1 (No) leaves it on them as well, and 2 (Cancel) changes nothing.
                int choice = MessageDialogs.open(
                        shell,
                        "Duplicate shortcuts",
                        "This shortcut is already assigned to other actions. "
                                + "Do you want to remove the shortcut from the other actions?",
                        MessageDialog.WARNING,
                        new String[] {IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL
                        },
                        0);

                if (choice == 0) {
                    conflictingActions.forEach(conflict -> {
                        keymap.removeShortcut(conflict, addDialog.getShortcut());
                        treeViewer.refresh(conflict);
                    });
                } else if (choice == 2) {
                    // It means cancel and we don't want to add the shortcut
                    return;
                }
            }

            // Reached on Yes, on No or when there was no conflict; only the changed rows are
            // refreshed.
            keymap.addShortcut(action, addDialog.getShortcut());
            treeViewer.refresh(action);
        }
    }

    @Override
    public ValidationError validate() {
        // Copies the working keymap into the stored keymap settings. Returning null reports no
        // validation error.
        AppSettings.getInstance().getKeymapSettings().load(keymap.toMap());
        return null;
    }

    /**
     * On entering an active filter, it saves the current expansion and then expands everything.
     * While the filter stays active, only expandAll repeats. On leaving it, the saved expansion is
     * restored once and the flag is cleared. With no filter and no saved state, nothing happens.
     */
    private void restoreExpandedState() {
        if (isFilterActive()) {
            if (!expandAllActive) {
                expandedElements = treeViewer.getExpandedElements();
                expandAllActive = true;
            }

            treeViewer.expandAll();
        } else if (expandAllActive) {
            treeViewer.setExpandedElements(expandedElements);
            expandAllActive = false;
        }
    }

    @Override
    public void setFilterOptions(boolean caseSensitive, boolean regex) {
        // Applies the options to the panel, then opens its find field.
        keymapFilter.setOptions(caseSensitive, regex);
        keymapFilter.openFind();
    }

    @Override
    public int applyFilter(String searchTerm, boolean caseSensitive, boolean regex) {
        // The result adds up the categories whose display string contains the term and the
        // non-hidden actions whose description contains it. For case-insensitive matching, both
        // sides are lowercased. A term found in one category name and two action descriptions
        // returns 3. Categories are counted from all values, not only visible ones.
        int counter = 0;
        String term = caseSensitive ? searchTerm : searchTerm.toLowerCase();

        for (ActionCategory category : ActionCategory.values()) {
            String categoryLabel = caseSensitive
                    ? category.getDisplayString()
                    : category.getDisplayString().toLowerCase();

            if (categoryLabel.contains(term)) {
                counter++;
            }
        }

        for (Action2 action : Action2.values()) {
            if (!action.isHidden()) {
                String actionLabel =
                        caseSensitive ? action.getDescription() : action.getDescription().toLowerCase();

                if (actionLabel.contains(term)) {
                    counter++;
                }
            }
        }

        // The selection is cleared before the expansion is adjusted to the current filter state.
        treeViewer.setSelection(StructuredSelection.EMPTY);
        restoreExpandedState();
        return counter;
    }

    @Override
    public void resetFilter() {
        // Only an open panel is reset.
        if (keymapFilter.isOpen()) {
            keymapFilter.reset();
        }
    }

    @Override
    public boolean supportsAction(int index) {
        // Every action index is reported as supported.
        return true;
    }

    @Override
    public void clearSelection() {
        treeViewer.setSelection(StructuredSelection.EMPTY);
    }

    @Override
    public boolean isFilterFocused() {
        return false;
    }

    @Override
    public void onFilterShown() {
        // Nothing to do
    }

    @Override
    public void onFilterHidden() {
        // Nothing to do
    }

    @Override
    public boolean isFilterVisible() {
        // Visibility follows whether the panel is open, while isFilterActive follows whether it
        // has text. An open panel with empty text is visible but not active.
        return keymapFilter.isOpen();
    }

    @Override
    public String getFilterText() {
        return "";
    }

    @Override
    public void fillMenu(final Menu menu) {
        // Nothing to do
    }

    @Override
    public void refreshAfterFilter(boolean softRefresh) {
        // A soft refresh only redraws, while a full refresh also adjusts expansion to the filter
        // state.
        treeViewer.refresh();

        if (!softRefresh) {
            restoreExpandedState();
        }
    }

    @Override
    public boolean isFilterActive() {
        return keymapFilter.hasText();
    }

    @Override
    public boolean isDisposed() {
        // Judged by the tree widget, which exists only after createControl has run.
        return treeViewer.getTree().isDisposed();
    }

    /**
     * Joins the display strings along the category's path with " > ". A path of categories shown
     * as A and B gives "A > B".
     */
    static String categoryPath(ActionCategory category) {
        return category.getPath().stream()
                .map(ActionCategory::getDisplayString)
                .collect(Collectors.joining(" > "));
    }

    /**
     * Non-hidden actions in Action2.values order. While the filter panel is open, ActionFilter
     * narrows them further using the panel's active filter.
     */
    final List<Action2> getVisibleActions() {
        List<Action2> actions =
                Arrays.stream(Action2.values()).filter(Predicate.not(Action2::isHidden)).collect(Collectors.toList());

        if (!keymapFilter.isOpen()) {
            return actions;
        } else {
            return ActionFilter.filter(actions, keymapFilter.getActiveFilter());
        }
    }

    /**
     * Collects every category on the path of each visible action, so the ancestors of a matching
     * action stay listed even when their own names do not match. The result has duplicates removed
     * and is sorted by natural ordering.
     */
    final List<ActionCategory> getVisibleCategories() {
        return getVisibleActions().stream()
                .flatMap(action -> action.getCategory().getPath().stream())
                .distinct()
                .sorted()
                .collect(Collectors.toList());
    }
}
