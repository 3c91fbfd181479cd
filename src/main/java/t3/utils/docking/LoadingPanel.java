/*
 * Lays out a centred loading label, an optional elapsed-time label and an optional Stop button in
 * one column. start records a start time and begins a one-second timer chain that keeps the time
 * label current while the panel is visible.
 */
package t3.utils.docking;

import java.time.Duration;
import java.time.LocalDateTime;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Shown while a query runs: a loading message, optionally the time elapsed and a Stop button.
 */
public class LoadingPanel extends Composite {

    private final Label timeLabel;
    private LocalDateTime startedAt;

    public LoadingPanel(Composite parent, int style, boolean showTime, boolean stoppable, Runnable onStop) {
        super(parent, style);
        setLayout(LayoutBuilder.create().build());
        Label label = new Label(this, SWT.NONE);
        label.setText("Loading...");
        label.setLayoutData(LayoutDataBuilder.swtDefaults().align(SWT.CENTER, SWT.END).grab(true, true).build());
        // timeLabel stays null without showTime, which tick checks before touching it.
        timeLabel = showTime ? new Label(this, SWT.NONE) : null;
        if (showTime) {
            timeLabel.setLayoutData(LayoutDataBuilder.swtDefaults().align(SWT.CENTER, SWT.CENTER).grab(true, false).hint(WidgetUtils.scale(120), SWT.DEFAULT).build());
        }
        if (stoppable) {
            Button stop = new Button(this, SWT.PUSH);
            stop.setText("Stop");
            stop.setLayoutData(LayoutDataBuilder.swtDefaults().align(SWT.CENTER, SWT.BEGINNING).grab(true, true).build());
            stop.addListener(SWT.Selection, e -> {
                // Disabled first so a second click cannot call onStop again.
                stop.setEnabled(false);
                onStop.run();
            });
        }
    }

    /** Starts counting the time from the given moment, updated once a second while the panel is shown. */
    public void start(LocalDateTime startedAt) {
        this.startedAt = startedAt;
        tick();
    }

    private void tick() {
        // This check also ends the timer chain once the panel is disposed.
        if (timeLabel == null || isDisposed()) {
            return;
        }
        // Example: 125 seconds since start shows 2:05 elapsed.
        long seconds = Duration.between(startedAt, LocalDateTime.now()).getSeconds();
        timeLabel.setText(String.format("%d:%02d elapsed", seconds / 60, seconds % 60));
        // Once the panel is hidden, no new tick is scheduled, so the count stops until start is
        // called again.
        if (isVisible()) {
            getDisplay().timerExec(1000, this::tick);
        }
    }
}
