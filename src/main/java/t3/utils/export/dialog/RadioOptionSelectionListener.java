/*
 * Passes each selection event from an option's radio button to all of that option's listeners, in
 * the order they were added.
 */
package t3.utils.export.dialog;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RadioOptionSelectionListener extends SelectionAdapter {

    final RadioOption owner;

    RadioOptionSelectionListener(RadioOption owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        for (Consumer consumer : (List<Consumer>) owner.listeners) {
            consumer.accept(owner);
        }
    }

}
