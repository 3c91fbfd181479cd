/*
 * Shows saved tasks in a tree so the user can pick one to load. The constructor copies the allowed
 * types, adds folders, and builds the tree filtered to those types. A double-click on a row wraps
 * that row's saved item in a one-element list, hands it to the load callback, then runs the done
 * callback. The static title and prompt give the surrounding dialog its texts.
 */
package t3.utils.export.dialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import app.schedule.ImageFactory;
import app.schedule.SavedItem;
import app.schedule.TreePanel;
import t3.schedule.model.ItemType;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;

public class LoadTaskPanel {

    private final Set allowedTypes;
    private final Consumer onLoad;
    private final Runnable onDone;

    public LoadTaskPanel(Composite parent, Consumer onLoad, Runnable onDone, Set allowedTasks) {
        this.onLoad = onLoad;
        this.onDone = onDone;
        // The caller's set is copied rather than changed; a null set throws here.
        Set temp = new HashSet(allowedTasks);
        // Folders are always shown alongside the allowed task types
        temp.add(ItemType.FOLDER);
        this.allowedTypes = temp;
        buildUi(parent);
    }

    public static String getTitle() {
        return "Load task";
    }

    public static String getPrompt(Set allowedTypes) {
        // Only a one-type set names that type, with each & doubled so SWT shows it literally
        // instead of as a mnemonic; a set of two types gives just "Select a previously saved task.
        // ...".
        return "Select a previously saved " + (allowedTypes.size() == 1 ? ((ItemType) allowedTypes.stream().findFirst().get()).getDescription().replace("&", "&&") + " " : "") + "task. DataPilot will load and restore all its units and configurations.";
    }

    private void buildUi(Composite parent) {
        Composite content = new Composite(parent, SWT.NONE);
        content.setLayout(LayoutBuilder.create().equalWidth(false).margins(0, 0).spacing(SWT.DEFAULT, 0).build());
        content.setLayoutData(LayoutDataBuilder.create().grab(true, true).align(SWT.FILL, SWT.FILL).build());
        TreePanel scheduleBrowser = new TreePanel(content, false, ImageFactory.create(WidgetUtils.scale(680), 0, 0), onLoad, () -> {
        }, true);
        scheduleBrowser.setItemTypes(allowedTypes);
        Tree scheduleTree = scheduleBrowser.getTree();
        scheduleTree.layout();
        scheduleBrowser.expandToLevel(1);

        scheduleTree.addListener(SWT.MouseDoubleClick, e -> {
            List selectedItems = new ArrayList();
            final Point pt = new Point(e.x, e.y);
            final TreeItem item = scheduleTree.getItem(pt);
            // A double-click over empty tree space finds no item, so nothing is loaded and the
            // done callback is not run.
            if (item != null) {
                SavedItem selectedTask = (SavedItem) item.getData();
                selectedItems.add(selectedTask);
                // The item is handed to the load callback before the done callback runs.
                onLoad.accept(selectedItems);
                onDone.run();
            }
        });
    }

}
