package t3.utils.gui;

import t3.utils.ClosableTab;

/**
 * A closable tab that runs a task picked in a task selector.
 */
public interface TabStateProvider extends ClosableTab {
    /** The selector of the task the tab runs. */
    Object getTaskSelector();
}
