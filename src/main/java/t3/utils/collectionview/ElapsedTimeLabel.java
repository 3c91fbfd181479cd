package t3.utils.collectionview;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows how long the running query has taken, or took; its tooltip tells when it started.
 */
public class ElapsedTimeLabel extends CLabel {

    public ElapsedTimeLabel(final Composite parent) {
        super(parent, SWT.NONE);
    }

    /** Shows the time; while running it reads as a count up, else as the final time. */
    public void setElapsed(final Duration elapsed, final boolean running) {
        if (!isDisposed()) {
            setText(String.format(running ? "%d.%01d s..." : "%d.%03d s", elapsed.toSeconds(),
                    running ? elapsed.toMillisPart() / 100 : elapsed.toMillisPart()));
        }
    }

    public void setStartTime(final LocalDateTime start) {
        setToolTipText("Started at " + start.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
    }
}
