package t3.eldanex.gui.datamasking.datamaskinggui.actions;

/**
 * Told about changes in the field masking dialog; arg carries details of the event, if any.
 */
public interface MaskingEvents<T> {
    void handleEvent(T event, Object arg);
}
