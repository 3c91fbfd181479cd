/*
 * Wraps a ScriptJobUnit with a row number and an optional tab item so it can be shown as a
 * UnitDisplayable row. The description and tooltip come from the wrapped unit's label, the styled
 * text from its source, and the target path from its target.
 */
package t3.eldanex.gui.script.model;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.custom.CTabItem;

public class NumberedUnit implements UnitDisplayable {
    private int Sc;
    private ScriptJobUnit OK;
    private CTabItem Sd;

    public NumberedUnit(int unitNumber, ScriptJobUnit unit) {
        this.Sc = unitNumber;
        this.OK = unit;
    }

    @Override
    public String getDescription() {
        return this.OK.getLabel().describe();
    }

    @Override
    public StyledString getStyledText() {
        return this.OK.getSource().getStyledText();
    }

    @Override
    public String getTargetPath() {
        // The checks run in this order: no target gives an empty cell, an invalid target shows its
        // stored invalid path, and only a valid target is described.
        if (this.OK.getTarget() == null) {
            return "";
        }
        if (!this.OK.getTarget().isValid()) {
            return this.OK.getTarget().getInvalidPath();
        }
        return this.OK.getTarget().describe();
    }

    @Override
    public String getTooltip() {
        return this.OK.getLabel().describe();
    }

    public int getUnitNumber() {
        return this.Sc;
    }

    public CTabItem getTabItem() {
        return this.Sd;
    }

    public void setUnitNumber(int unitNumber) {
        this.Sc = unitNumber;
    }

    public void setTabItem(CTabItem tabItem) {
        this.Sd = tabItem;
    }

    public ScriptJobUnit getUnit() {
        return this.OK;
    }
}
