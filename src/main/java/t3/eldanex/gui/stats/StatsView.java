package t3.eldanex.gui.stats;

/**
 * Tab content that shows statistics of a server, database or collection; the main window offers no
 * edit actions while one is selected.
 */
public interface StatsView {
}
