package t3.eldanex.gui.sqltab;

import org.eclipse.swt.widgets.Composite;

import t3.utils.explain.plan.QueryPlanView;

/**
 * The Explain tab of the SQL tab: the server's plan of the last explained statement.
 */
class ExplainPanel extends QueryPlanView {

    ExplainPanel(SqlTabPanel panel, Composite parent) {
        super(parent);
    }
}
