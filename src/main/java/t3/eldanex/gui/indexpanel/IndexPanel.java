package t3.eldanex.gui.indexpanel;

/**
 * A panel that lists the indexes of a collection and can read them again.
 */
public interface IndexPanel {

    void refresh();
}
