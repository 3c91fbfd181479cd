package t3.utils.export.gui.incremental;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.custom.CTabItem;

import t3.utils.export.incremental.ResumePointElement;
import t3.utils.export.unit.ExportUnit;
import t3.utils.tasks.export.resume.ResumePoint;
import t3.utils.tasks.export.resume.ResumePointStore;

/**
 * A row of the export overview: a unit with its 1-based number and its tab while one is open.
 */
public class ExportUnitItem {

    private int number;
    private final ExportUnit unit;
    private CTabItem tabItem;

    public ExportUnitItem(int number, ExportUnit unit) {
        this.number = number;
        this.unit = unit;
    }

    public ExportUnit getUnit() {
        return unit;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public CTabItem getTabItem() {
        return tabItem;
    }

    public void setTabItem(CTabItem tabItem) {
        this.tabItem = tabItem;
    }

    /** The target as shown in the overview. */
    public String getDetailText() {
        return String.valueOf(unit.getTarget());
    }

    public boolean isStale() {
        return unit.isStale();
    }

    /** The current resume point of an incremental unit, as a child row. */
    public List<ResumePointElement> getResumePoints() {
        List<ResumePointElement> rows = new ArrayList<>();
        ResumePoint point = unit.isIncremental() ? ResumePointStore.getInstance().getResumePoint(unit.getId()) : null;
        if (point != null && point.isValid()) {
            rows.add(new ResumePointElement("Resume point " + point.getDisplayText(), this));
        }
        return rows;
    }
}
