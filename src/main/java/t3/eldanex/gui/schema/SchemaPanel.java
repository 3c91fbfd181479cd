package t3.eldanex.gui.schema;

/**
 * Tab content that shows the schema of a collection; the window offers the tree expand actions
 * while it is selected.
 */
public interface SchemaPanel {
}
