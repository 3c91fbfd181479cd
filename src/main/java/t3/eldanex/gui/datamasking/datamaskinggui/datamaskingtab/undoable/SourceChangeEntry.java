package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.undoable;

import t3.eldanex.gui.datamasking.datamaskinggui.actions.ColumnPath;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.NamespaceEndpoint;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.SourceCollectionRef;

/**
 * One side of a source change: the source path, the target and the mapping to restore when that
 * side is applied.
 */
class SourceChangeEntry
{
	ColumnPath sourceDescriptor;
	NamespaceEndpoint target;
	SourceCollectionRef mapping;
}
