/*
 * A CTabItem that keeps style ranges beside its plain text, plus a description tooltip.
 * setStyledText splits a StyledString into text and ranges, and getStyledText builds a new
 * StyledString from them on each call. The tooltip helper is created with the item and disposed
 * after it.
 */
package t3.utils.ao.tabs;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.widgets.Display;

import t3.utils.docking.StyledTextUtils;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.DescriptionTooltip;
import t3.utils.gui.FontKey;
import t3.utils.gui.FontUtils;

public class StyledTabItem extends CTabItem {

    private StyleRange[] styleRanges = {};
    private final DescriptionTooltip descriptionHolder;

    /**
     * Casts without checking: an item of another class throws ClassCastException, and null gives
     * null.
     */
    public static StyledTabItem of(final CTabItem pTabItem) {
        if (pTabItem == null) {
            return null;
        }
        return (StyledTabItem) pTabItem;
    }

    public StyledTabItem(final CTabFolder pParent, final int pStyle, final int pIndex) {
        super(pParent, pStyle, pIndex);
        descriptionHolder = new DescriptionTooltip(pParent);
    }

    public StyledString getStyledText() {
        final StyledString ret = new StyledString(super.getText());
        StyledTextUtils.applyStyles(ret, styleRanges);
        return ret;
    }

    public void setStyledText(final StyledString pTitle) {
        setStyleRanges(pTitle.getStyleRanges());
        super.setText(pTitle.getString());
        getParent().redraw();
    }

    /**
     * The array is stored as given; getStyleRangesCopy hands out a clone.
     */
    public void setStyleRanges(final StyleRange[] pStyleRanges) {
        styleRanges = pStyleRanges;
    }

    public StyleRange[] getStyleRangesCopy() {
        return StyledTextUtils.cloneRanges(styleRanges);
    }

    public StyledString getDescription() {
        // Either take description holder's text..
        StyledString description = null;
        // A description set through setDescription wins over the plain tooltip; with neither, the
        // result is null.
        if (descriptionHolder.hasDescription()) {
            description = descriptionHolder.getStyledText();
        } else if (getToolTipText() != null) { // ..or take tooltip
            description = new StyledString(super.getToolTipText());
        } else {
            description = null;
        }
        return description;
    }

    public void setDescription(final StyledString pNewDescription) {
        // Update the description holder.
        descriptionHolder.setBoundsSupplier(this::getBounds);
        descriptionHolder.setDescription(pNewDescription, this);
        descriptionHolder.setFont(FontUtils.getFont(FontKey.DIALOG_TITLE_DESCRIPTION_FONT, Display.getDefault()));
    }

    public void activate() {
        getParent().setSelection(this);
        // Content must be set, since the shell is taken from getControl.
        WidgetUtils.bringToFront(getControl().getShell());
    }

    @Override
    public void dispose() {
        super.dispose();
        descriptionHolder.dispose();
    }
}
