/*
 * Shows documents drawn from an open MongoDB cursor in the base view, reading up to pageSize more
 * each time the "Next" tool item is pressed. A status line under the documents gives the count,
 * whether the cursor holds more, and the query's run time once it is known. The view owns the
 * cursor from construction and closes it on dispose. Timings records when the query started and
 * finished and passes its elapsed time on to the status line.
 */
package t3.utils.docsview.results;

import com.mongodb.client.MongoCursor;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docsview.DocsViewBase;
import t3.utils.docsview.DocViewType;
import t3.utils.settings.ViewMode;

/**
 * Documents read from an open cursor, a page at a time, with the run time of the query that
 * opened it.
 */
public class DocsResultsView extends DocsViewBase {

    private final Object source;
    private final MongoCursor<Document> cursor;
    private final int pageSize;
    private final List<Document> documents = new ArrayList<>();
    private final Label status;
    private final ToolItem more;
    private final Timings timings = new Timings();

    /**
     * The first page is read before the constructor returns, so the view opens with up to pageSize
     * documents already shown.
     */
    public DocsResultsView(final Composite parent, final Object source, final MongoCursor<Document> cursor, final ViewMode mode, final int pageSize) {
        super(parent, DocViewType.of(mode));
        this.source = source;
        this.cursor = cursor;
        this.pageSize = pageSize;
        more = new ToolItem(toolBar, SWT.PUSH);
        more.setText("Next " + pageSize);
        more.addListener(SWT.Selection, e -> readPage());
        status = new Label(this, SWT.NONE);
        status.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        // The cursor is closed when this widget is disposed, so whoever passes it in hands it over
        // and should not close it or read from it afterwards.
        addDisposeListener(e -> cursor.close());
        readPage();
    }

    /**
     * Pages accumulate, and each time the whole list so far goes to the view; with pageSize 50 and
     * 120 matching documents, presses show 50, then 100, then 120, and the button is then
     * disabled.
     */
    private void readPage() {
        for (int i = 0; i < pageSize && cursor.hasNext(); i++) {
            documents.add(cursor.next());
        }
        // Asked after the loop, so the button stays enabled only while the cursor still has a
        // document to give.
        more.setEnabled(cursor.hasNext());
        view.setDocuments(documents);
        updateStatus();
    }

    private void updateStatus() {
        // The text reads, for example, "100 documents (more available), 35 ms"; the time part is
        // left out until a duration is set.
        status.setText(documents.size() + " documents" + (cursor.hasNext() ? " (more available)" : "")
                + (timings.elapsed != null ? ", " + timings.elapsed.toMillis() + " ms" : ""));
    }

    @Override
    public Object getResultSource() {
        return source;
    }

    /** Filters the documents shown; the viewers refresh at once, so refresh is always done. */
    public void applyFilter(final ViewerFilter filter, final boolean refresh) {
        view.setFilter(filter);
    }

    public void setDuration(final Duration duration) {
        timings.elapsed = duration;
        updateStatus();
    }

    public Timings getTimings() {
        return timings;
    }

    /** In full screen mode the status line is hidden and the documents take all the room. */
    public void setFullScreenMode(final boolean fullScreen) {
        status.setVisible(!fullScreen);
        ((org.eclipse.swt.layout.GridData) status.getLayoutData()).exclude = fullScreen;
        layout(true, true);
    }

    /** When the query started and finished and how long it ran. */
    public final class Timings {
        private LocalDateTime startedAt;
        private LocalDateTime finishedAt;
        private Duration elapsed;

        public void setStartedAt(final LocalDateTime startedAt) {
            this.startedAt = startedAt;
        }

        public void setFinishedAt(final LocalDateTime finishedAt) {
            this.finishedAt = finishedAt;
            // The tooltip is built from startedAt, so setStartedAt must be called first or the
            // start shows as null.
            status.setToolTipText("Started " + startedAt + ", finished " + finishedAt);
        }

        public void setElapsed(final Duration elapsed) {
            // Going through setDuration updates the status line at once, not only the stored
            // value.
            setDuration(elapsed);
        }
    }
}
