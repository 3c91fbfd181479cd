package t3.aggregation.ui;

import t3.utils.HelpKey;
import t3.utils.command.aggregate.AggregateCommand;

/**
 * Tab content that edits an aggregation pipeline.
 */
public interface AggregationPanel {

    /** The command built from the pipeline as it is now. */
    AggregateCommand getCurrentAggregation();

    /** The help topic of the editor. */
    HelpKey getHelpKey();
}
