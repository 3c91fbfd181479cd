package t3.eldanex.gui.querycode;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.codegen.CodeGenPanel;
import t3.eldanex.gui.codegen.CodeOrigin;
import t3.utils.query.model.QueryPlan;

/**
 * The Query Code tab of the collection view, with a button that refreshes the query.
 */
public class CodeEditorPanel extends CodeGenPanel {

    private final SelectionAdapter refreshListener;

    public CodeEditorPanel(Composite parent, int style, SelectionAdapter refreshListener, CodeOrigin origin) {
        super(parent, style, origin);
        this.refreshListener = refreshListener;
    }

    public void createContents() {
        setupEditor();
        setupHighlighting();
        Button refresh = new Button(this, SWT.PUSH);
        refresh.setText("Refresh");
        refresh.addSelectionListener(refreshListener);
        getEditor().getTextWidget().addListener(SWT.FocusIn, e -> onFocusGained());
    }

    public void setQuery(QueryPlan plan) {
        setSource(plan);
        refreshCode();
    }

    /** Dirty code no longer matches the query of the tab. */
    public void setDirty(boolean dirty) {
        setStatus(dirty ? "The query changed; refresh to update the code." : "");
    }

    /** Called when the code view gets the focus. */
    public void onFocusGained() {
    }
}
