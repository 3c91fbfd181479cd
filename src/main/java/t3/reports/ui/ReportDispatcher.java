package t3.reports.ui;

import t3.reports.model.Report;
import t3.utils.ao.tabs.TabManager;

/**
 * Hands reports to the opener the main window sets, which shows them in its tabs.
 */
public class ReportDispatcher {

    /** Opens a report under a tab title in a tab manager. */
    public interface ReportOpener {
        void open(Report report, String name, TabManager tabs);
    }

    private ReportOpener opener;

    public void setReportOpener(ReportOpener opener) {
        this.opener = opener;
    }

    public void open(Report report, String name, TabManager tabs) {
        opener.open(report, name, tabs);
    }
}
