/*
 * Builds a three-column panel of label, input and info icon for geospatial index options, tied to
 * the dialog model's target index. refresh copies the options into the widgets, and every widget
 * listener calls apply, which writes all four options back together and fires the model's
 * index-info event. createControl must run first, because refresh and apply use the model and
 * widgets it stores.
 */
package t3.eldanex.gui.index.editor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.index.model.IndexEditorModel;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.FontKey;
import t3.utils.gui.FontUtils;

/**
 * Options of geospatial indexes: the 2dsphere index version, and the bits, min and max of 2d
 * indexes. Empty or invalid values leave the option unset.
 */
public class GeoOptionsPanel {

    private IndexDialogModel model;
    private Combo sphereVersion;
    private Text bits;
    private Text min;
    private Text max;
    /**
     * Set while refresh fills the widgets, so that the selection and modify events this causes do
     * not write half-filled values back into the index.
     */
    private boolean updating;

    public Control createControl(IndexDialogModel m, Composite parent) {
        model = m;
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayout(LayoutBuilder.create().columns(3).margins(5, 10).build());
        Label title = new Label(panel, SWT.NONE);
        title.setLayoutData(LayoutDataBuilder.create().span(3, 1).build());
        title.setText("Geo options");
        title.setFont(FontUtils.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));

        new Label(panel, SWT.NONE).setText("2dsphere index version:");
        sphereVersion = new Combo(panel, SWT.DROP_DOWN | SWT.READ_ONLY);
        // An item's index equals the version it names; index 0 leaves the version unset.
        sphereVersion.setItems("(default)", "1", "2", "3");
        sphereVersion.addListener(SWT.Selection, e -> apply());
        WidgetUtils.createInfoIcon(panel, "The version of a 2dsphere index. MongoDB 3.2 and newer create version 3 by default.", 400);
        bits = addText(panel, "2d bits:", "The precision of the geohash of a 2d index, from 1 to 32 (26 by default).");
        min = addText(panel, "2d min:", "The lower bound of the coordinates of a 2d index (-180.0 by default).");
        max = addText(panel, "2d max:", "The upper bound of the coordinates of a 2d index (180.0 by default).");
        // The widgets are filled from the target before a read-only model disables them.
        refresh(m.getTarget());
        WidgetUtils.setEnabledRecursively(panel, !m.isReadOnly());
        return panel;
    }

    private Text addText(Composite panel, String label, String info) {
        new Label(panel, SWT.NONE).setText(label);
        Text text = new Text(panel, SWT.BORDER);
        text.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        text.addModifyListener(e -> apply());
        WidgetUtils.createInfoIcon(panel, info, 400);
        return text;
    }

    public void refresh(IndexEditorModel target) {
        updating = true;
        Object version = target.getOption("2dsphereIndexVersion");
        // A missing or non-number version selects index 0; for example, version 2 selects the item
        // "2".
        int index = version instanceof Number ? ((Number) version).intValue() : 0;
        // A version with no item, for example 7, also shows "(default)".
        sphereVersion.select(index >= 0 && index < sphereVersion.getItemCount() ? index : 0);
        bits.setText(text(target.getOption("bits")));
        min.setText(text(target.getOption("min")));
        max.setText(text(target.getOption("max")));
        updating = false;
    }

    private static String text(Object value) {
        // Missing or non-number options show as an empty field.
        return value instanceof Number ? String.valueOf(value) : "";
    }

    private void apply() {
        if (updating) {
            return;
        }
        IndexEditorModel target = model.getTarget();
        int version = sphereVersion.getSelectionIndex();
        // Index 0 ("(default)"), and -1 for no selection, both remove the option.
        target.setOption("2dsphereIndexVersion", version > 0 ? version : null);
        // bits must be a whole number, while min and max take decimals.
        target.setOption("bits", parse(bits, true));
        target.setOption("min", parse(min, false));
        target.setOption("max", parse(max, false));
        model.fireIndexInfoChanged();
    }

    private static Number parse(Text text, boolean whole) {
        try {
            String value = text.getText().trim();
            // Empty or unparsable text gives null, which removes the option. For example, "1.5" in
            // bits makes Integer.valueOf throw, so bits is removed.
            return value.isEmpty() ? null : whole ? (Number) Integer.valueOf(value) : Double.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
