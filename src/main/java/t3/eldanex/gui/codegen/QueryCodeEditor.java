package t3.eldanex.gui.codegen;

import org.eclipse.swt.widgets.Composite;

import t3.utils.command.aggregate.AggregateCommand;

/**
 * The Query Code tab of the aggregation editor.
 */
public class QueryCodeEditor extends CodeGenPanel {

    public QueryCodeEditor(Composite parent, int style, CodeOrigin origin) {
        super(parent, style, origin);
    }

    public void populate() {
        setupEditor();
        setupHighlighting();
    }

    /** With outdated the code is marked as not yet matching the pipeline. */
    public void setQuery(AggregateCommand command, boolean outdated) {
        setSource(command);
        setStatus(outdated ? "Refresh to see the code of the current pipeline." : "");
    }
}
