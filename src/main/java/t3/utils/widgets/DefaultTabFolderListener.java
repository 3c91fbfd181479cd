package t3.utils.widgets;

import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;

import t3.utils.ao.tabs.DTabItem;
import t3.utils.docking.WidgetUtils;

/**
 * Closing a tab with its close button first asks the tab's content whether it may close.
 */
public class DefaultTabFolderListener extends CTabFolder2Adapter {

    @Override
    public void close(final CTabFolderEvent event) {
        if (event.item instanceof DTabItem) {
            event.doit = WidgetUtils.canClose((DTabItem) event.item);
        }
    }
}
