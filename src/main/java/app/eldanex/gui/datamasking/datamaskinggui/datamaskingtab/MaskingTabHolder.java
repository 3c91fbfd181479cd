package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

/**
 * A page that shows the masking mapping of its unit in a field tree.
 */
public interface MaskingTabHolder {
    MaskingTreePanel getMaskingViewer();
}
