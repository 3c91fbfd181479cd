package t3.utils;

import t3.utils.state.CopyOperation;

/**
 * A tab whose state is kept across sessions through getState.
 */
public interface StatefulTab extends CopyOperation {
}
