/*
 * Handles a button click that, once the user confirms, closes every open collection history tab,
 * clears the collection cache and deletes the regular files under the history directory. It then
 * refreshes the page's usage text with the recomputed history size. An IOException from these
 * steps is logged and shown in an error dialog.
 */
package t3.utils.gui.preferences;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.pmw.tinylog.Logger;

import t3.core.history.CollectionCache;
import t3.core.history.HistoryLocations;
import t3.eldanex.gui.history.CollectionHistoryTab;
import t3.eldanex.gui.history.CollectionTabs;
import t3.utils.gui.dialogs.MessageDialogs;

class ClearHistoryListener extends SelectionAdapter {

    ClearHistoryListener(CollectionHistoryPage options, Button button) {
        super();
        this.options = options;
        this.button = button;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (!MessageDialogs.confirm(button.getShell(),
            "Clear all Collection history items",
            "Are you sure you want to permanently clear all Collection history items?\n\nThis action cannot be undone.",
            "Clear"))
        { return; }

        // If the history directory does not exist, there is nothing to clear, and the usage text
        // is left unchanged.
        if (!Files.exists(HistoryLocations.HISTORY_DIRECTORY)) { return; }

        try {
            // Open tabs are disposed and the cache is cleared before any file is deleted, so these
            // steps have already run if the later walk fails.
            for (final CollectionHistoryTab tab : CollectionTabs.getOpenTabs()) {
                tab.getTabItem().dispose();
            }
            CollectionCache.clear();
            // Only regular files are deleted; the directory tree itself is kept
            try (final var walker = Files.walk(HistoryLocations.HISTORY_DIRECTORY)){
                // The walk is collected into a list before anything is deleted. The root directory
                // appears in the walk but is skipped because it is not a regular file.
                for (final Path path : walker.toList()) {
                    if (Files.isRegularFile(path)) Files.deleteIfExists(path);
                }
            }
            // The size is recomputed from whatever remains after the deletion.
            options.setUsageText(options.computeHistorySize());
        } catch (final IOException e1) {
            Logger.error(e1);
            MessageDialogs.showError(button.getShell(), "Clear all Collection history items", e1);
        }
    }

    private final Button button;
    private final CollectionHistoryPage options;

}
