package t3.utils;

import t3.utils.state.CopyOperation;

/**
 * A view that gives its state, through getState, to be kept across sessions.
 */
public interface StateSource extends CopyOperation {
}
