package t3.utils.export.formatui;

/**
 * The answer when a pasted query names another collection than the export's.
 */
public enum ConflictChoice {
    KEEP, SWITCH, CANCEL
}
