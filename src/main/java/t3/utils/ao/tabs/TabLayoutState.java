package t3.utils.ao.tabs;

import java.util.List;
import java.util.Map;

import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.WindowMemento;

/**
 * Saved layout of a tab manager: its window bounds, its sashes and folders with their tabs. The
 * main window's layout also lists the undocked windows that were open.
 */
public class TabLayoutState extends WindowMemento {

    static final String PRIMARY = "PrimaryDTabFolderComposite";
    static final String UNDOCKED = "UndockedDTabFolderComposite";
    private static final String KIND = "kind";
    private static final String UNDOCKED_IDS = "undocked";

    TabLayoutState(final TabManager manager) {
        super((CopyOperation) manager);
        final boolean undocked = manager instanceof UndockedTabFolderShell;
        put(KIND, undocked ? UNDOCKED : PRIMARY);
        if (!undocked) {
            put(UNDOCKED_IDS, UndockedTabFolderShell.openShellIds());
        }
    }

    TabLayoutState(final Map map) {
        super(map);
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getType() {
        return (String) getOrDefault(KIND, PRIMARY);
    }

    @Override
    public CopyOperation createComponent(final ParamMap params) {
        if (UNDOCKED.equals(getType())) {
            return new UndockedTabFolderShell(this, params);
        }
        UndockedTabFolderShell.setShellsToOpen((List<String>) get(UNDOCKED_IDS));
        return new PrimaryTabComposite(this, params);
    }
}
