package t3.eldanex.gui.results;

/**
 * Tab content that sets the main menu's state itself while it is selected.
 */
public interface ResultPanel {

    void updateMenuState();
}
