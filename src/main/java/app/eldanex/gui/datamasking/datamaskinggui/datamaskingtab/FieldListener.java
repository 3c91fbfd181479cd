package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

/**
 * Told when a masking field, or the set of children of one, has changed.
 */
public interface FieldListener {
    void onFieldChanged(MaskingField field);
}
