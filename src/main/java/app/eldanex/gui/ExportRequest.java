/*
 * Value holder for one export: the source collection node, the target mode, the clash handling
 * mode, the target name and the flags flagD, flagF and flagE. Every field is final, set once in
 * the constructor and read directly by package code.
 */
package app.eldanex.gui;

import t3.utils.export.InsertMode;
import t3.utils.export.TargetMode;
import t3.utils.opentree.CollectionNode;

class ExportRequest {
    // This is what the user wants to export
    final CollectionNode source;

    final TargetMode targetMode;

    // How to handle data clashes (when appending, in theory, duplicates)
    final InsertMode clashMode;
    final String targetName;
    final boolean flagD;
    final boolean flagF;
    final boolean flagE;

    /**
     * Arguments are stored exactly as given, with no null or consistency checks.
     */
    ExportRequest(CollectionNode source, TargetMode targetMode, InsertMode clashMode, String targetName, boolean flagD, boolean flagF, boolean flagE) {
        this.source = source;
        this.targetMode = targetMode;
        this.clashMode = clashMode;
        this.targetName = targetName;
        this.flagD = flagD;
        this.flagF = flagF;
        this.flagE = flagE;

        if (targetMode == TargetMode.CREATE_NEW_TARGET) {
            InsertMode insertMode = InsertMode.INSERT_WITH_NEW_ID_ON_CLASH;
        } else if (targetMode == TargetMode.REPLACE_TARGET) {
            InsertMode insertMode = InsertMode.OVERWRITE_EXISTING;
        }
    }


}
