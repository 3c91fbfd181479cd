package t3.eldanex.gui.index.editor;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

import app.eldanex.gui.CollationOptionsComposite;
import t3.eldanex.gui.index.collation.CollationUtils;
import t3.eldanex.gui.index.model.IndexEditorModel;
import t3.utils.DocumentConverter;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.document.DocumentNode;
import t3.utils.gui.FontKey;
import t3.utils.gui.FontUtils;

/**
 * Editor for indexes' collation.
 */
public class CollationEditor {

    // ------------------------------------------------------------------------
    //  Fields
    // ------------------------------------------------------------------------

    /** The collation options widget. */
    private CollationOptionsComposite editor;

    /**
     * Dialog model set by createControl; refresh and applyChanges read its read-only flag and fire
     * change events through it.
     */
    private IndexDialogModel model;

    /** When this is set to true, we are building the UI, and events should be ignored. */
    private boolean building;

    /**
     * Creates the parts of the panel related to the collation
     *
     * @param m The dialog model.
     * @param parent The parent widget.
     * @return The panel.
     */
    public ScrolledComposite createControl(final IndexDialogModel m, final Composite parent) {
        // Raised before the widget exists and lowered only after refresh has filled it, so change
        // events fired while the panel is being populated are ignored by applyChanges.
        building = true;
        this.model = m;

        final ScrolledComposite sc = new ScrolledComposite(parent, SWT.V_SCROLL);
        sc.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

        final Composite mainPanel = new Composite(sc, SWT.NONE);
        mainPanel.setLayout(LayoutBuilder.create().build());
        mainPanel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());

        // Create the panel title:
        final Label title = new Label(mainPanel, SWT.NONE);
        title.setText("Custom collation");
        title.setFont(FontUtils.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));

        // Create collation panel:
        editor = CollationOptionsComposite.create(mainPanel, SWT.NONE, null);
        // The target is read when the event fires, not when the listener is added, so a later
        // setTarget on the model is honoured.
        editor.addChangeListener(c -> applyChanges(m.getTarget()));
        if (editor != null) {
            editor.setComboWidth(365);
        }

        // Initialize the panel.
        refresh(m.getTarget());

        if (m.isReadOnly() && !WidgetUtils.isDisposed(editor)) {
            editor.disableAll();
        }
        sc.setContent(mainPanel);
        sc.setExpandVertical(true);
        sc.setExpandHorizontal(true);
        // Minimum size is computed for a width of 500, so below that height the scrolled composite
        // scrolls instead of squeezing the content.
        sc.setMinSize(mainPanel.computeSize(500, SWT.DEFAULT));

        building = false;
        return sc;
    }

    /**
     * Refresh the view.
     *
     * @param target The target model.
     */
    public void refresh(final IndexEditorModel target) {
        final DocumentNode collationNode = target.getCollation();
        // A null collation clears the widget and returns before the read-only step below.
        if (null == collationNode) {
            editor.setCollation(null);
            return;
        }
        // Only show the collation when it has no errors.
        if (CollationUtils.findErrors(collationNode).isEmpty()) {
            final Document collation = DocumentConverter.convert(collationNode);
            editor.setCollation(collation);
        }

        if (model.isReadOnly() && null != editor) {
            editor.setAllEnabled(false);
        }
    }

    /**
     * Apply the collation to the passed-in model.
     *
     * @param target The target model.
     */
    public void applyChanges(final IndexEditorModel target) {
        if (null != editor && !building) {
            // An empty result from the widget is stored as null, which removes the collation from
            // the target.
            target.setCollation((Document) editor.getCollationDocument().orElse(null));
            model.fireIndexInfoChanged();
        }
    }
}
