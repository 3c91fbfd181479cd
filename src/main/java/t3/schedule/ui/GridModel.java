package t3.schedule.ui;

/**
 * The SQL import tab as its task header sees it.
 */
public interface GridModel {

    TaskSelector getTaskSelector();
}
