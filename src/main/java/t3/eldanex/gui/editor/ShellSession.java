package t3.eldanex.gui.editor;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

import app.utils.connman.Connection3;
import t3.eldanex.gui.notices.MessageKey;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;

/**
 * The shell session of an IntelliShell tab: connects its shell and shows its notices (frozen,
 * terminated, interrupted ...) above the results. A notice's link tells the listeners its action,
 * the part of the href after "://", e.g. "restart-shell".
 */
public class ShellSession {

    private final Composite parent;
    private final ShellController controller;
    private final Composite notices;
    private final Map<MessageKey, Link> active = new EnumMap<>(MessageKey.class);
    private final List<Consumer<String>> listeners = new ArrayList<>();

    ShellSession(Composite parent, ShellController controller) {
        this.parent = parent;
        this.controller = controller;
        notices = new Composite(parent, SWT.NONE);
        notices.setLayout(LayoutBuilder.fillDefaults().build());
        notices.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
    }

    /** Starts the shell on the tab's connection and database; runs off the UI thread. */
    public void connect(Connection3 connection, String database, String name) throws Exception {
        controller.start();
    }

    Composite getParent() {
        return parent;
    }

    void addMessageListener(Consumer<String> listener) {
        listeners.add(listener);
    }

    /** Shows the notice; a permanent one goes first. */
    void show(MessageKey key, String text, boolean permanent) {
        dismiss(key);
        Link link = new Link(notices, SWT.WRAP);
        link.setText(text);
        link.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        link.addListener(SWT.Selection, e -> listeners.forEach(l -> l.accept(e.text.replaceFirst("^.*://", ""))));
        if (permanent && notices.getChildren().length > 1) {
            link.moveAbove(notices.getChildren()[0]);
        }
        active.put(key, link);
        parent.layout(true, true);
    }

    void dismiss(MessageKey key) {
        Link link = active.remove(key);
        if (link != null) {
            link.dispose();
            parent.layout(true, true);
        }
    }

    boolean isActive(MessageKey key) {
        return active.containsKey(key);
    }
}
