/*
 * Fills an SWT menu with items for a RecentFiles list, newest first. Each item shows the file
 * name, uses the full normalized path as its tooltip, and passes that path to a FileOpener when
 * selected. The RecentAction overload opens files through the main window's document opener.
 */
package t3.eldanex.gui.bookmark;

import com.google.common.collect.Lists;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.eldanex.gui.AppWindow;
import t3.utils.RecentAction;
import t3.utils.gui.AcceleratorMenuItem;

/**
 * Used to populate an SWT menu with Open Recent entries.
 */
public class RecentMenus {

    public static void populateRecentMenu(Menu menu, RecentFiles recentFiles, RecentAction action) {
        populateRecentMenu(menu, recentFiles, s -> AppWindow.getInstance().openDocumentFile(action, s));
    }

    public static void populateRecentMenu(Menu menu, RecentFiles recentFiles, FileOpener callback) {
        List<String> recentFilesList = recentFiles.getRecent();

        // Existing items are disposed first, so repeated calls rebuild the menu instead of
        // appending to it.
        for (MenuItem item : menu.getItems()) {
            item.dispose();
        }

        if (recentFilesList.isEmpty()) {
            MenuItem item = new AcceleratorMenuItem(menu, SWT.PUSH);
            item.setText("No recent files");
            item.setEnabled(false);
        } else {
            // The stored list runs oldest first, so it is reversed to put the newest file at the
            // top.
            for (String i : Lists.reverse(recentFilesList)) {
                MenuItem fileItem = new AcceleratorMenuItem(menu, SWT.PUSH);

                // The listener opens the normalized path, not the stored string.
                Path path = Paths.get(i).normalize();
                String fileName = path.getFileName().toString();
                String fullPath = path.toString();

                fileItem.setText(fileName);
                fileItem.setToolTipText(fullPath);
                fileItem.addSelectionListener(new OpenRecentListener(callback, fullPath));
            }
        }
    }
}
