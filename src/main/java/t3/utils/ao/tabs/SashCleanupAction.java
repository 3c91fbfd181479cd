package t3.utils.ao.tabs;

import java.util.function.Consumer;

import t3.utils.widgets.DpiSashForm;

/**
 * Disposes an emptied sash of a tab manager; the top sash stays.
 */
class SashCleanupAction implements Consumer<DpiSashForm> {

    private final TabManager owner;

    SashCleanupAction(final TabManager owner) {
        this.owner = owner;
    }

    @Override
    public void accept(final DpiSashForm sash) {
        if (sash.getParent() != owner.getContainerComposite()) {
            sash.dispose();
        }
    }
}
