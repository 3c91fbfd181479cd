/*
 * Builds the page shown while an analysis runs: a wrapping status label, a progress bar, and a
 * Cancel button that forwards to the tab's analysis service.
 */
package app.solrinia.analysis;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;

/**
 * The page shown while an analysis runs: its status, a progress bar and Cancel.
 */
final class ProgressPanel extends Composite {
    final Button cancelButton;
    final ProgressBar progressBar;
    private final Label statusLabel;

    ProgressPanel(AnalysisTab tab) {
        super(tab.resultsContainer, SWT.NONE);
        setLayout(LayoutBuilder.create().margins(20, 20).build());
        statusLabel = new Label(this, SWT.WRAP);
        statusLabel.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        progressBar = new ProgressBar(this, SWT.HORIZONTAL);
        progressBar.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        cancelButton = new Button(this, SWT.PUSH);
        cancelButton.setText("Cancel");
        cancelButton.addListener(SWT.Selection, e -> {
            // Disabled at once so that repeated clicks don't cancel again; the Show listener
            // enables it again for the next run.
            cancelButton.setEnabled(false);
            tab.analysisService.cancel(tab);
        });
        // Showing the page again resets the button and the bar, so a reused panel starts each run
        // from zero.
        addListener(SWT.Show, e -> {
            cancelButton.setEnabled(true);
            progressBar.setSelection(0);
        });
    }

    void setStatus(String status) {
        statusLabel.setText(status);
        // Lays out again because a longer wrapped status may need another line.
        layout(true);
    }

    void setProgress(int percent) {
        progressBar.setSelection(percent);
    }
}
