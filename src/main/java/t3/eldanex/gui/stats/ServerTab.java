package t3.eldanex.gui.stats;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.utils.connman.Connection3;
import t3.utils.NamedThread;
import t3.utils.ao.tabs.ConnectionBoundEditor;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.properties.AbstractPropertyBag;
import t3.utils.state.PropertyBag;

/**
 * A tab that shows live data of a server through a connection (statistics, users, files,
 * operations); it is not kept across sessions.
 */
public abstract class ServerTab extends ConnectionBoundEditor {

    protected ServerTab(Composite parent, Connection3 connection) {
        super(parent, SWT.NONE, connection);
        setLayout(LayoutBuilder.fillDefaults().build());
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public PropertyBag getState() {
        return new AbstractPropertyBag() {
            @Override
            public String getType() {
                return ServerTab.this.getClass().getSimpleName();
            }
        };
    }

    public static ToolItem tool(ToolBar bar, String text, IconName icon, Runnable action) {
        ToolItem item = new ToolItem(bar, SWT.PUSH);
        item.setToolTipText(text);
        item.setImage(IconLoader.load(icon));
        item.addListener(SWT.Selection, e -> action.run());
        return item;
    }

    /**
     * Runs the work off the UI thread and hands its result to done on the UI thread while the tab
     * lives; a failure is shown under the title.
     */
    protected <T> void background(String title, Supplier<T> work, Consumer<T> done) {
        new NamedThread(() -> {
            try {
                T result = work.get();
                WidgetUtils.runIfAlive(this, () -> done.accept(result));
            } catch (RuntimeException e) {
                WidgetUtils.runIfAlive(this, () -> MessageDialogs.showError(getShell(), title, e));
            }
        }, title).start();
    }
}
