package t3.utils.explain.panel;

import org.eclipse.swt.widgets.Composite;

import t3.utils.explain.plan.QueryPlanView;

/**
 * The Explain tab of the aggregation editor.
 */
public class ExplainPanel extends QueryPlanView {

    public ExplainPanel(Composite parent) {
        super(parent);
    }
}
