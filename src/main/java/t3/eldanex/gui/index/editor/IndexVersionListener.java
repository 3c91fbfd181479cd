/*
 * On a change of the index version combo, pushes every text-index setting of the panel into the
 * host's target model through applyTo.
 */
package t3.eldanex.gui.index.editor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class IndexVersionListener extends SelectionAdapter {

    final IndexDialogModel host;

    final TextIndexOptions owner;

    IndexVersionListener(TextIndexOptions textIndexOptions, IndexDialogModel host) {
        this.owner = textIndexOptions;
        this.host = host;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.applyTo(host.getTarget());
    }
}
