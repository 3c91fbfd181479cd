package t3.eldanex.gui.editor;

/**
 * The user cancelled opening a shell tab, e.g. at a credentials prompt.
 */
public class LoadCanceledException extends Exception {

    public LoadCanceledException(String message) {
        super(message);
    }
}
