package t3.eldanex.gui.history;

import t3.recovery.history.model.HistoryEntry;

/**
 * A row of the history table: one history entry and its conflict scan status.
 */
class HistoryRow {
  final CollectionHistoryTab tab;
  final HistoryEntry record;
  ActionStatus status = ActionStatus.NOT_DEFINED;

  HistoryRow(CollectionHistoryTab tab, HistoryEntry record) {
    this.tab = tab;
    this.record = record;
  }
}
