package t3.utils.export.preview;

import org.eclipse.swt.widgets.Composite;

/**
 * The output preview of a collection import.
 */
public class OutputPreviewViewer extends JsonPreview {

    public OutputPreviewViewer(Composite parent, int style) {
        super(parent, style);
    }
}
