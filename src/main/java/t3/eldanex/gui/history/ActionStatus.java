package t3.eldanex.gui.history;

/**
 * Whether a history entry was scanned for restore conflicts, and with what result.
 */
enum ActionStatus {
  NOT_DEFINED, NO_CONFLICTS, CONFLICTS_EXIST
}
