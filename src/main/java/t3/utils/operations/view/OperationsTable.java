/*
 * Makes the protected OperationsView constructor public; the table adds no behaviour of its own.
 */
package t3.utils.operations.view;

import org.eclipse.swt.widgets.Composite;

import t3.utils.operations.OperationsSource;

/**
 * The operations list of the sidebar.
 */
public class OperationsTable extends OperationsView {

    public OperationsTable(Composite parent, OperationsSource source) {
        super(parent, source);
    }
}
