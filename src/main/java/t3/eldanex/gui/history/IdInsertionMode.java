package t3.eldanex.gui.history;

/**
 * How restored documents whose _id already exists in the collection are written.
 */
enum IdInsertionMode {
  SKIP_CONFLICTED_DOCUMENTS("Skip conflicted documents"),
  OVERWRITE_EXISTING_DOCUMENTS("Overwrite existing documents"),
  ALWAYS_INSERT_AS_NEW_DOCUMENTS("Insert as new documents (new _id)");

  final String label;

  IdInsertionMode(String label) {
    this.label = label;
  }
}
