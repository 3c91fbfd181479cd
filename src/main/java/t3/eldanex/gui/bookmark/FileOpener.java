/*
 * Callback that receives a file path to open, used by recent-file menu items.
 */
package t3.eldanex.gui.bookmark;

/**
 * Opens files.
 */
public interface FileOpener {

    void openFile(String path);
}
