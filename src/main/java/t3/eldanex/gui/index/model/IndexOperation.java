package t3.eldanex.gui.index.model;

/**
 * What an index change does to the index nodes of the connection tree.
 */
public enum IndexOperation {
    ADD, PASTE, DROP, HIDE_UN_HIDE, DROP_AND_RECREATE
}
