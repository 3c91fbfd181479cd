/*
 * Forwards a left mouse press on an option's description label to all of that option's listeners,
 * so clicking the label acts like clicking the button; presses with any other mouse button are
 * ignored.
 */
package t3.utils.export.dialog;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class RadioOptionMouseListener extends MouseAdapter {

    final RadioOption owner;

    RadioOptionMouseListener(RadioOption owner) {
        this.owner = owner;
    }

    @Override
    public void mouseDown(MouseEvent e) {
        if (e.button == 1) {
            for (Consumer consumer : (List<Consumer>) owner.listeners) {
                consumer.accept(owner);
            }
        }
    }

}
