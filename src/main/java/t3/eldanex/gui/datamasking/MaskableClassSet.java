/*
 * Holds six export source classes in a HashSet that is filled once in the constructor.
 */
package t3.eldanex.gui.datamasking;

import java.util.HashSet;
import java.util.List;

import t3.utils.export.source.FindQuerySource;
import t3.utils.export.source.MongoQuerySource;
import t3.utils.export.sources.CollectionExportSource;
import t3.utils.export.sources.CursorExportSource;
import t3.utils.export.sources.QueryExportSource;
import t3.utils.export.sources.SelectedDocumentsExportSource;

/**
 * The export sources whose documents can be masked: those of a single collection.
 */
class MaskableClassSet extends HashSet<Class<?>> {

    /**
     * Matching is by exact Class object, so a subclass of one of these classes is not a member.
     */
    MaskableClassSet() {
        super(List.of(CollectionExportSource.class, QueryExportSource.class, FindQuerySource.class, MongoQuerySource.class,
                CursorExportSource.class, SelectedDocumentsExportSource.class));
    }
}
