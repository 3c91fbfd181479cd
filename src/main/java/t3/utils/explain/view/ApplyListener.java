package t3.utils.explain.view;

import org.eclipse.swt.widgets.Composite;

import t3.utils.explain.plan.QueryPlanView;

/**
 * The Explain tab of the collection view.
 */
public class ApplyListener extends QueryPlanView {

    public ApplyListener(Composite parent) {
        super(parent);
    }
}
