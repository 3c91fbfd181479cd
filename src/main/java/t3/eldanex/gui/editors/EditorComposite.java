package t3.eldanex.gui.editors;

import t3.utils.ao.tabs.DTabItem;

/**
 * An editor tab bound to a collection; the connection tree closes it when the collection goes.
 */
public interface EditorComposite {

    DTabItem getTabItem();
}
