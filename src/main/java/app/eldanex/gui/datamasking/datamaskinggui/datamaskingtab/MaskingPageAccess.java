package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

/**
 * A page that edits one data masking unit.
 */
public interface MaskingPageAccess {
    DataMaskingUnit getUnit();
}
