/*
 * Base for bookmark editors that show one text in a syntax-highlighting editor under a title
 * label. Subclasses pass in the title, language, source item and starting text, read the edit back
 * through getContent, and wrap their new item in withIdentity. Both widgets span two columns of
 * the parent's layout, and the editor takes the spare space.
 */
package t3.utils.t.history.ui.edit;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.eldanex.gui.bookmark.HistoryItem;
import t3.utils.Platform;
import t3.utils.TextUtils2;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.editor.AnalysisService;
import t3.utils.editor.HighlightableEditor;

/**
 * Content editor of a text bookmark. A cleared editor keeps the initial text; the rebuilt item keeps
 * the source's id and folder.
 */
abstract class TextBookmarkEditor implements BookmarkEditor {

    private final HighlightableEditor editor;
    private final String initialText;
    /**
     * Copied from the source at construction, so the built item can carry them without the source
     * being kept.
     */
    private final UUID itemId;
    private final UUID locationId;

    TextBookmarkEditor(Composite parent, String title, AnalysisService language, HistoryItem source, String text) {
        // Stored normalized, so the editor's first text and the blank-edit fallback are the same
        // string.
        this.initialText = TextUtils2.normalize(text);
        this.itemId = source.getId();
        this.locationId = source.getParentId2();
        Label label = new Label(parent, SWT.NONE);
        label.setLayoutData(LayoutDataBuilder.create().align(SWT.LEFT, SWT.CENTER).span(2, 1).build());
        label.setText(title);
        editor = new HighlightableEditor(parent, Platform.isMac() ? SWT.NONE : SWT.BORDER, language, 4);
        editor.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).span(2, 1).grab(true, true).build());
        editor.setText(initialText);
    }

    String getContent() {
        String text = editor.getText();
        // Blank means empty or whitespace only: clearing the editor, or leaving only spaces, gives
        // back initialText instead.
        return StringUtils.isBlank(text) ? initialText : text;
    }

    <T extends HistoryItem> T withIdentity(T item) {
        // Overwrites whatever id and parent id the new item was built with. It returns the same
        // instance, so callers can wrap the constructor call.
        item.setId(itemId);
        item.setParentId(locationId);
        return item;
    }
}
