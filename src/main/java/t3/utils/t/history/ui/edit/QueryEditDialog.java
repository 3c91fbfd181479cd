/*
 * Edits a saved history item in a dialog with a name field, a folder location combo and a content
 * editor picked by the item's runtime type. create() builds the widgets through createDialogArea
 * and then fills the combo from the folder list. Save runs okPressed, which builds a new item
 * through buildItem, settles any name clash in the item's registry, and calls update. The dialog
 * closes with OK only once the update reports the item saved. Delete removes the original after
 * confirmation and sets the deleted flag. openDialog hands back bookmarkState, which stays
 * BOOKMARK_NOT_SAVED unless an update ran.
 */
package t3.utils.t.history.ui.edit;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.bookmark.HistoryItem;
import t3.eldanex.gui.query.NameTooLongException;
import t3.eldanex.gui.editor.BookmarkDataTableDefaults;
import t3.eldanex.gui.aggregation.AggregationBookmarkType;
import t3.eldanex.gui.sqltab.ChartBookmark;
import t3.utils.docking.WidgetUtils;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.LayoutBuilder;
import t3.utils.Platform;
import t3.utils.collectionview.JsonText;
import t3.utils.gui.dialogs.BaseDialog;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.HintTextField;
import t3.utils.gui.TextChangeListener;
import t3.utils.query.tabs.BookmarkSaveResult;
import t3.utils.query.tabs.NameLengthMessages;

/**
 * The suppression covers the raw List cast of the folder listing in the constructor.
 */
@SuppressWarnings("unchecked")
public class QueryEditDialog extends BaseDialog implements t3.utils.t.history.ui.edit.BookmarkEditDialog {
    /**
     * Gives the initial name, the parent folder to preselect and the registry, and is compared
     * with the built item to skip saving when nothing changed.
     */
    private final t3.eldanex.gui.bookmark.HistoryItem originalItem;
    private HintTextField nameField;
    private Combo locationCombo;
    /**
     * Combo entries are added in this list's order, one per folder, so a combo index doubles as an
     * index into this list.
     */
    private final List<t3.eldanex.gui.bookmark.FolderBookmark> locations;

    private boolean deleted = false;

    private BookmarkEditor contentEditor;

    /**
     * Package-private and set only inside okPressed's busy-cursor block, so it keeps its initial
     * value after Cancel, Delete or an unchanged Save.
     */
    BookmarkSaveResult bookmarkState = BookmarkSaveResult.BOOKMARK_NOT_SAVED;
    /**
     * Handled in buttonPressed; it is distinct from the JFace OK and Cancel ids, which are 0 and
     * 1.
     */
    private static final int DELETE_ID = 102;

    public QueryEditDialog(Shell shell, t3.eldanex.gui.bookmark.HistoryItem item) {
        super(shell, "EditQueryDialog_", true);

        locations = (List) t3.eldanex.gui.bookmark.BookmarkManager.FOLDERS.listAll();

        originalItem = item;
        if (originalItem == null) {
            Logger.warn("Editing item is null, closing tab");
            close();
        }

        setInitialSize(600, 516);
    }

    @Override
    public void create() {
        // super.create() builds the dialog area first, so locationCombo exists before
        // populateLocations fills it.
        super.create();

        // locations
        populateLocations();
    }

    @Override
    public HistoryItem buildItem() throws Exception {
        // The length check runs on the untrimmed text, so 124 characters plus two trailing spaces
        // makes 126 and is rejected, although the stored name would be 124.
        String name = contentEditor.getEditedText(nameField);
        // names longer than 125 characters are rejected
        if (name.length() > 125) {
            throw new NameTooLongException(NameLengthMessages.nameTooLongMessage("query"));
        }

        // Any exception from the content editor propagates to okPressed, which shows it and keeps
        // the dialog open.
        HistoryItem item = contentEditor.createItem();
        item.setName(name.trim());

        // An index of -1 means nothing is selected, which stores the item with a null parent.
        int locationIndex = locationCombo.getSelectionIndex();
        if (locationIndex < 0) {
            item.setParentId(null);
        } else if (locationIndex <= locations.size()) {
            item.setParentId(locations.get(locationIndex).getId());
        }
        return item;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite body = (Composite) super.createDialogArea(parent);

        body.setLayout(LayoutBuilder.create()
                .columns(2)
                .spacing(10, 10)
                .margins(10, 10)
                .build());

        body.setLayoutData(LayoutDataBuilder.create()
                .grab(true, true)
                .build());

        // let Return traverse unless Ctrl is held
        body.addTraverseListener(event -> {
            // Return without Ctrl sets doit so the traversal goes ahead. With Ctrl held the event
            // is left as it came.
            if (SWT.TRAVERSE_RETURN == event.detail && (event.stateMask & SWT.CTRL) == 0) {
                event.doit = true;
            }
        });

        String value = originalItem.getName();
        createNameField(body, value);
        createLocationField(body);
        createContentEditor(body);

        return body;
    }

    private void createContentEditor(Composite parent) {
        // The first matching type wins; if none matches, contentEditor stays unset and only a
        // warning is logged.
        if (originalItem instanceof JsonText) {
            JsonText item = (JsonText) originalItem;
            contentEditor = new JsonBookmarkEditor(parent, item);

        } else if (originalItem instanceof ChartBookmark) {
            ChartBookmark item = (ChartBookmark) originalItem;
            contentEditor = new ChartBookmarkEditor(parent, item);

        } else if (originalItem instanceof BookmarkDataTableDefaults) {
            BookmarkDataTableDefaults item = (BookmarkDataTableDefaults) originalItem;
            contentEditor = new ShellScriptBookmarkEditor(parent, item);

        } else if (originalItem instanceof AggregationBookmarkType) {
            AggregationBookmarkType item = (AggregationBookmarkType) originalItem;
            contentEditor = new AggregationBookmarkEditor(parent, item);

        } else {
            Logger.warn("Bookmark edit content is not defined for given parent tab");
        }
    }

    @Override
    public void createNameField(Composite parent, String value) {
        Label nameTextLabel = new Label(parent, SWT.NONE);
        nameTextLabel.setLayoutData(LayoutDataBuilder.create()
                .align(SWT.LEFT, SWT.CENTER)
                .span(2, 1)
                .build());
        // The label reads, for example, "Query name" when capitalized() yields "Query".
        nameTextLabel.setText(String.format("%s name", originalItem.getXmlNames().capitalized()));

        nameField = new HintTextField(parent, value);
        nameField.setLayoutData(LayoutDataBuilder.create()
                .align(SWT.FILL, SWT.CENTER)
                .span(2, 1)
                .grab(true, false)
                .build());
        nameField.setText(value);

        // Button 0 is OK_ID, the Save button; it is disabled while the trimmed name is empty, so a
        // name of only spaces also disables it. The listener only reacts to edits, not to the
        // initial value.
        nameField.addChangeListener((TextChangeListener) () -> {
            if (nameField.getValue().orElse("").trim().isEmpty()) {
                getButton(0).setEnabled(false);
            } else {
                getButton(0).setEnabled(true);
            }
        });
    }

    private void createLocationField(Composite parent) {
        Label locationLabel = new Label(parent, SWT.NONE);
        locationLabel.setText("Location");
        locationLabel.setLayoutData(LayoutDataBuilder.create()
                .align(SWT.FILL, SWT.FILL)
                .grab(true, false)
                .span(2, 1)
                .build());

        locationCombo = (Combo) WidgetFactory.COMBO.create(parent);
        locationCombo.setLayoutData(LayoutDataBuilder.create()
                .align(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .span(2, 1)
                .build());
    }

    /**
     * When building a path throws IllegalStateException, a placeholder entry is still added, so
     * combo indexes stay aligned with locations. Selection defaults to index 0 when no folder's id
     * matches the item's parent id. With no folders, SWT ignores the out-of-range select and the
     * combo stays at -1.
     */
    protected void populateLocations() {
        int selectedIndex = 0;
        for (int i = 0; i < locations.size(); i++) {
            t3.eldanex.gui.bookmark.FolderBookmark folder = locations.get(i);
            try {
                locationCombo.add(folder.getPathString(locations));
                if (Objects.equals(originalItem.getParentId2(), folder.getId())) {
                    selectedIndex = i;
                }
            } catch (IllegalStateException e) {
                locationCombo.add("<INVALID>");
            }
        }
        locationCombo.select(selectedIndex);
    }


    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Delete comes first. Save and Cancel swap order by platform, with Save as the default
        // button in both orders.
        createButton(parent,
                DELETE_ID,
                "Delete",
                false);

        if (Platform.isWindows()) {
            createButton(parent,
                    IDialogConstants.OK_ID,
                    "&Save",
                    true);
            createButton(parent,
                    IDialogConstants.CANCEL_ID,
                    "&Cancel",
                    false);
        } else {
            createButton(parent,
                    IDialogConstants.CANCEL_ID,
                    "&Cancel",
                    false);
            createButton(parent,
                    IDialogConstants.OK_ID,
                    "&Save",
                    true);
        }
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Every id except DELETE_ID goes to the JFace handler, which routes OK to okPressed and
        // Cancel to cancelPressed.
        switch (buttonId) {
        case DELETE_ID:
            deleteItem();
            break;
        default:
            super.buttonPressed(buttonId);
            break;
        }
    }

    @Override
    protected void okPressed() {
        HistoryItem item;
        try {
            item = buildItem();
        } catch (NameTooLongException nullPointerException) {
            Logger.error(nullPointerException.getMessage(), nullPointerException);
            MessageDialogs.showError(getShell(),
                    "Query name is too long",
                    nullPointerException.getMessage());
            return;
        } catch (Exception ex) {
            Logger.error(ex.getMessage(), ex);
            // keep the dialog open for correction
            MessageDialogs.showError(getShell(),
                    "Invalid Query Input",
                    "The query contains error(s). Please review the query content.\n\n" + ex.getMessage());
            return;
        }

        // An unchanged item closes the dialog without touching the registry.
        if (item.equals(originalItem)) {
            close();
            return;
        }

        WidgetUtils.runWithBusyCursor(
                WidgetUtils.getDisplay(),
                () -> {
                    t3.eldanex.gui.bookmark.BookmarkManager registry = originalItem.getRegistry();
                    // A clash is a registry entry with the new name under the new parent but a
                    // different id, so keeping the item's own name is not a clash.
                    t3.eldanex.gui.bookmark.HistoryItem conflict = registry.findByName(item.getName(), item.getParentId2());
                    if (conflict != null && !conflict.getId().equals(originalItem.getId())) {
                        boolean overwrite = MessageDialogs.confirm(
                                getShell(),
                                "Name already in use",
                                String.format("A %s of this type named \"%s\" already exists. Do you want to overwrite it?", originalItem.getXmlNames(), item.getName()),
                                "Overwrite");

                        if (!overwrite) {
                            // stay open
                            // user may change name
                            return;
                        }
                        // The clashing entry is removed by name before the update, and deleteAll
                        // on it follows once the update has run.
                        registry.removeByName(item.getName(), item.getParentId2());
                    }
                    // Declining the overwrite returns before this line, so bookmarkState keeps its
                    // previous value and the dialog stays open.
                    bookmarkState = registry.update(originalItem, item);
                    if (conflict != null && !conflict.getId().equals(originalItem.getId())) {
                        // delete old one
                        registry.deleteAll(List.of(conflict));
                    }
                    // super.okPressed closes the dialog with OK only when the registry reports the
                    // item saved; otherwise the dialog stays open and a warning is logged.
                    if (bookmarkState.isSaved()) {
                        super.okPressed();
                    } else {
                        Logger.warn("Failed to edit query " + originalItem.getName());
                    }
                });
    }

    /**
     * Deletion needs a registry and a confirmed prompt. Only a successful deleteAll marks the
     * dialog deleted and closes it, and bookmarkState is left untouched.
     */
    private void deleteItem() {
        t3.eldanex.gui.bookmark.BookmarkManager registry = originalItem.getRegistry();
        if (registry == null) {
            return;
        }
        if (!MessageDialogs.confirm(getShell(),
                "Confirm",
                String.format("Are you sure you want to delete the %s?", originalItem.getXmlNames()),
                "Delete")) {
            return;
        }
        if (registry.deleteAll(Collections.singletonList(originalItem))) {
            deleted = true;
            this.close();
        } else {
            Logger.warn("Failed to remove query named " + originalItem.getName());
        }
    }

    public boolean isDeleted() {
        return deleted;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(String.format("Edit %s", originalItem.getXmlNames()));
    }

    /**
     * The saved state is read when open() returns, so it reflects whatever okPressed recorded
     * while the dialog was shown.
     */
    public BookmarkSaveResult openDialog() {
        super.open();
        return bookmarkState;
    }

}
