package t3.utils;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.widgets.Shell;

import t3.utils.docking.WidgetUtils;

/**
 * A tab holding a script document that is opened from and saved to files (File > Open, Save,
 * Save as, recent files).
 */
public interface RecentAction {

    Shell getShell();

    /** The feature that must be available to open files here. */
    Feature getAppFeature();

    /** The kind of files this document reads and writes; aggregation scripts are JavaScript. */
    default FileType getFileType() {
        return FileType.JAVASCRIPT;
    }

    void logOpenedFile(String path);

    String getFilePath();

    void setFilePath(String path);

    /** True once the document is attached to its file. */
    boolean isFileBacked();

    void setFileBacked(boolean fileBacked);

    boolean hasUnsavedChanges();

    void setDirty(boolean dirty);

    /** False when the document can't be saved now, e.g. it is closed or invalid. */
    boolean canSave();

    String getScriptText() throws Exception;

    /** Shows the given text, read from the given file, in the document. */
    boolean loadScript(String path, String text) throws Exception;

    boolean writeFile(String path, String text) throws Exception;

    void logError(String message, Exception error);

    /**
     * Reads the file into the document and attaches the document to it; files are read off the
     * display thread, and the document is changed on it.
     */
    default void openFile(String path) throws Exception {
        String text = Files.readString(Path.of(path));
        Exception[] failure = new Exception[1];
        WidgetUtils.syncExec(() -> {
            try {
                if (loadScript(path, text)) {
                    setFileBacked(true);
                    setFilePath(path);
                    setDirty(false);
                }
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** The name shown for the document, e.g. in the save prompt. */
    default String getDisplayName() {
        return "Untitled";
    }
}
