/*
 * Provides the edit area for an aggregation bookmark in QueryEditDialog and turns the edited text
 * back into an AggregationBookmarkType. The constructor records the source's normalized text, id
 * and parent id before building the label and the highlighting editor, so createItem can rebuild
 * an item with the same identity. createItem reads the editor, falls back to the recorded text
 * when the editor is blank, and parses the pipeline before creating the item.
 */
package t3.utils.t.history.ui.edit;

import java.time.Instant;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.aggregation.AggregationBookmarkType;
import t3.eldanex.gui.aggregation.pipeline.PipelineParser;
import t3.eldanex.gui.bookmark.HistoryItem;
import t3.utils.Platform;
import t3.utils.TextUtils2;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.editor.HighlightableEditor;
import t3.utils.editor.AnalysisService;

public class AggregationBookmarkEditor implements BookmarkEditor {
    private HighlightableEditor editor;
    private final String initialText;

    // read from base object
    private final UUID itemId;
    private final UUID locationId;

    public AggregationBookmarkEditor(Composite parent, AggregationBookmarkType source) {
        // The normalized string form of the source fills the editor, and it is also the fallback
        // when the editor is left blank.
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
                .grab(false, false)
                .build());
        label.setText("Aggregation Query");

        // No border on macOS, a border on other platforms.
        editor = new HighlightableEditor(
                parent,
                Platform.isMac() ? SWT.NONE : SWT.BORDER,
                AnalysisService.JAVA_JSON,
                4);
        editor.setLayoutData(LayoutDataBuilder.create()
                .align(SWT.FILL, SWT.FILL)
                .span(2, 1)
                .grab(true, true)
                .build());
        editor.setText(initialText);
    }

    private String getQueryText() {
        // Blank or whitespace-only text yields the original pipeline, so clearing the editor saves
        // the content unchanged.
        String text = editor.getText();
        if (StringUtils.isBlank(text)) {
            Logger.debug("Aggregation text is empty, using initial value to bookmark");
            text = initialText;
        }
        return text;
    }

    @Override
    public HistoryItem createItem() throws Exception {
        String json = getQueryText();

        // Any parse failure propagates out of createItem. QueryEditDialog.okPressed shows it and
        // keeps the dialog open.
        validateQuery(json);
        // The new item gets a fresh timestamp but keeps the original id and parent id. buildItem
        // may later replace the parent id from the location combo.
        AggregationBookmarkType updatedItem = new AggregationBookmarkType(json, Instant.now());
        updatedItem.setId(itemId);
        updatedItem.setParentId(locationId);
        return updatedItem;
    }

    private void validateQuery(String text) throws Exception {
        new PipelineParser(text).parse();
    }
}
