/*
 * A tab manager with a top-level shell of its own, used for tabs dragged out of the main window. A
 * static set of live windows decides which are saved. The primary layout records the ids of those
 * still in the set; at the next start, setShellsToOpen stores those ids, and openUndockedShells
 * rebuilds each window from its saved state. A window leaves the set when its frame closes with
 * all tabs closed or when its last visible tab goes.
 */
package t3.utils.ao.tabs;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import t3.eldanex.mongodb.app.AppStartup;
import t3.utils.docking.WidgetUtils;
import t3.utils.state.CopyOperation;
import t3.utils.state.JsonReader;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

/**
 * Tab manager of a window that tabs were dragged out into. Its layout is saved, and it opens again
 * at the next start unless the user closed it. The window closes when its last tab does.
 */
public final class UndockedTabFolderShell extends TabManager implements CopyOperation {

    /** Open windows the user has not closed. */
    private static final Set<UndockedTabFolderShell> OPEN = new LinkedHashSet<>();
    /** State ids of the windows open at the end of the last session. */
    private static List<String> shellsToOpen = new ArrayList<>();

    private final Shell shell;
    private final String stateId = TabLayoutState.UNDOCKED + "-" + UUID.randomUUID();

    /**
     * Builds an empty window in the given shell with one root folder and tracks it; unlike the
     * restoring constructor, it does not open the shell.
     */
    public UndockedTabFolderShell(final Shell shell, final Consumer folderInitializer) {
        super(shell, folderInitializer);
        this.shell = shell;
        addRootFolder();
        track();
    }

    /**
     * Used by TabLayoutState.createComponent. It makes a new shell, applies the saved bounds
     * before the layout, then tracks and opens it, so the window appears at its saved place.
     */
    UndockedTabFolderShell(final TabLayoutState state, final ParamMap params) {
        super(createShell(), (Consumer) params.get("folderInitializer"));
        this.shell = getContainerComposite().getShell();
        restoreWindowBounds(state);
        restoreLayoutState(state);
        track();
        shell.open();
    }

    /** Opens again the undocked windows of the last session. */
    public static void openUndockedShells(final PrimaryTabComposite host, final Consumer folderInitializer) {
        final ParamMap params = new ParamMap("folderInitializer", folderInitializer);
        for (final String id : shellsToOpen) {
            final PropertyBag state = JsonReader.getInstance().load(id);
            if (state != null) {
                CopyOperation.restore(UndockedTabFolderShell.class, state, params);
            }
        }
        // The list is reset so that a later call does not restore the same windows again.
        shellsToOpen = new ArrayList<>();
    }

    static void setShellsToOpen(final List<String> ids) {
        shellsToOpen = ids == null ? new ArrayList<>() : new ArrayList<>(ids);
    }

    static List<String> openShellIds() {
        // Windows without a memento are left out; the ids come from each memento.
        return OPEN.stream().map(s -> s.getMemento()).filter(Objects::nonNull).map(PropertyBag::getId)
                .collect(Collectors.toList());
    }

    private static Shell createShell() {
        final Shell shell = new Shell(Display.getDefault(), SWT.SHELL_TRIM);
        shell.setImages(Window.getDefaultImages());
        shell.setLayout(new GridLayout());
        if (AppStartup.getMainShell() != null) {
            shell.setText(AppStartup.getMainShell().getText());
        }
        return shell;
    }

    private void track() {
        OPEN.add(this);
        shell.addListener(SWT.Close, e -> {
            // A frame close first tries to close every tab; if any tab refuses, doit stays false
            // and the window stays open and tracked.
            e.doit = closeTabs(getAllTabs());
            if (e.doit) {
                OPEN.remove(this);
            }
        });
        shell.addDisposeListener(e -> unregisterShell(shell));
    }

    @Override
    public String getStateId() {
        return stateId;
    }

    @Override
    public boolean isPersistent() {
        // Only windows still in OPEN are saved, so a window the user closed is not reopened.
        return OPEN.contains(this);
    }

    @Override
    public PropertyBag getState() {
        final TabLayoutState state = new TabLayoutState(this);
        saveWindowBounds(state);
        saveLayout(state);
        return state;
    }

    @Override
    public void onTabsChanged() {
        WidgetUtils.asyncExec(() -> {
            // Runs after the current event; the disposed check skips a window that is already gone
            // by then.
            if (!shell.isDisposed() && countVisibleTabs() == 0) {
                OPEN.remove(this);
                shell.dispose();
            }
        });
    }

    @Override
    protected Shell getWindowShell() {
        return shell;
    }

    @Override
    public void refreshWindow(final boolean layoutChanged, final boolean checkCurrentData) {
        redraw();
    }

    @Override
    public boolean isMultiWindow() {
        return false;
    }
}
