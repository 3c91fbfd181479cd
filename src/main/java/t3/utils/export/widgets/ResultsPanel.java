package t3.utils.export.widgets;

import org.eclipse.swt.widgets.Composite;

/**
 * The upgrade hint of the export source page.
 */
public class ResultsPanel extends FeatureTeaser {

    public ResultsPanel(Composite parent, String text, Runnable onReturn) {
        super(parent, text, onReturn);
    }
}
