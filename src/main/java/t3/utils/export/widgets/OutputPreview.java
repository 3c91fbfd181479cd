package t3.utils.export.widgets;

import org.eclipse.swt.widgets.Composite;

import t3.utils.export.preview.JsonPreview;

/**
 * The output preview of a SQL import.
 */
public class OutputPreview extends JsonPreview {

    public OutputPreview(Composite parent, int style) {
        super(parent, style);
    }
}
