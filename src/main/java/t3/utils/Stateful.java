package t3.utils;

import t3.utils.state.PropertyBag;

/**
 * An editor that gives its whole state as one bag.
 */
public interface Stateful {

    PropertyBag getStateBag();
}
