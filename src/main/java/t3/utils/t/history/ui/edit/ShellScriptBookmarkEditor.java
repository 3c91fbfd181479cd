/*
 * Supplies the shell-script edit area for QueryEditDialog and rebuilds a BookmarkDataTableDefaults
 * item from it. The constructor records the source's normalized text, id and parent id. The editor
 * starts with that text, and createItem uses the edited script, or the original one when the
 * editor is blank. No syntax check runs: createItem declares no exception, and any non-blank text
 * is accepted.
 */
package t3.utils.t.history.ui.edit;

import java.time.Instant;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.eldanex.gui.bookmark.HistoryItem;
import t3.eldanex.gui.editor.BookmarkDataTableDefaults;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.Platform;
import t3.utils.TextUtils2;
import t3.utils.editor.AnalysisService;
import t3.utils.editor.HighlightableEditor;

public class ShellScriptBookmarkEditor implements t3.utils.t.history.ui.edit.BookmarkEditor {
    private HighlightableEditor editor;
    private final String initialText;

    // read from base object
    private final UUID itemId;
    private final UUID locationId;

    public ShellScriptBookmarkEditor(Composite parent, BookmarkDataTableDefaults source) {
        // The normalized string form of the source is both the editor's starting text and the
        // fallback for a blank editor.
        this.initialText = TextUtils2.normalize(source.toString());
        this.itemId = source.getId();
        this.locationId = source.getParentId2();
        createControls(parent);
    }

    private void createControls(Composite parent) {
        Label label = new Label(parent, SWT.NONE);
        label.setLayoutData(LayoutDataBuilder.create()
                .align(SWT.LEFT, SWT.CENTER)
                .span(2, 1)
                .build());
        label.setText("Shell Script");

        // No border on macOS, a border on other platforms.
        editor = new HighlightableEditor(
                parent,
                Platform.isMac() ? SWT.NONE : SWT.BORDER,
                AnalysisService.JAVA_JSON,
                4);
        editor.setLayoutData(LayoutDataBuilder.create()
                .align(SWT.FILL, SWT.FILL)
                .grab(true, true)
                .build());
        editor.setText(initialText);
    }

    private String getScriptText() {
        String text = editor.getText();
        // Blank or whitespace-only text falls back to the recorded script, so clearing the editor
        // leaves the content unchanged.
        if (StringUtils.isBlank(text)) {
            text = initialText;
        }
        return text;
    }

    @Override
    public HistoryItem createItem() {
        // The new item gets a fresh timestamp and keeps the edited item's id and parent id.
        // QueryEditDialog.buildItem may still replace the parent id from its location combo.
        BookmarkDataTableDefaults updatedItem = new BookmarkDataTableDefaults(getScriptText(), Instant.now());
        updatedItem.setId(itemId);
        updatedItem.setParentId(locationId);
        return updatedItem;
    }

}
