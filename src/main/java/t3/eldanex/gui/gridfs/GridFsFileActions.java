package t3.eldanex.gui.gridfs;

/**
 * Which GridFS file actions the current selection allows; by default only adding a file.
 */
public class GridFsFileActions {
    public boolean canViewFile;
    public boolean canRenameFile;
    public boolean canEditMetadata;
    public boolean canSaveFile;
    public boolean canRemoveFile;
    public boolean canAddFile = true;
}
