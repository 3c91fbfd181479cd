package t3.tasks.panel;

import t3.schedule.ui.ExecutionGuard;

/**
 * The job check under the name the collection import tab uses.
 */
public class FeatureGate extends ExecutionGuard {
}
