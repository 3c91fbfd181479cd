package t3.utils.export.f.sqlimport;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * The rows of the field table: those of a schema, or a saved list.
 */
class FieldContentProvider implements IStructuredContentProvider {

    @Override
    public Object[] getElements(Object input) {
        return input instanceof AnalysisOptions ? ((AnalysisOptions) input).getRows().toArray() : ((List) input).toArray();
    }
}
