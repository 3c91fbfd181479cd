package t3.eldanex.gui.schema;

/**
 * Tab content that shows a dashboard of a schema analysis.
 */
public interface DashboardPanel {
}
