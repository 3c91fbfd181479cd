package t3.eldanex.gui.chart;

import t3.utils.docsview.DocsProvider;

/**
 * Tab content that draws a chart from query results; the main window reads those results through
 * its results panel.
 */
public interface ChartEditor {

    DocsProvider getResultsPanel();
}
