package t3.eldanex.gui.notices;

/**
 * The notices that editors show above their content; the settings remember which were shown.
 */
public enum MessageKey {
    ORACLE_CHANGE,
    RESULTS_OUT_OF_DATE,
    SHELL_CONNECTED_TO_REPLICA_SET_VIA_SSH,
    SHELL_INTERRUPT_REQUESTED,
    SHELL_LINES_TRUNCATED,
    SHELL_PROCESS_HAS_TERMINATED,
    SHELL_PROCESS_SEEMS_FROZEN,
    TYPESCRIPTENGINE_WARMING_UP
}
