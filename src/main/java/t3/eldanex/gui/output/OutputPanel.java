/*
 * Keeps one bordered row per key, each with a wrapping label and optional action and close
 * buttons. Adding under an existing key disposes the old row first, so a key has at most one row,
 * and every added text goes to the message listeners. addNotification updates visibility at once;
 * addMessage, addMessageFirst and removeMessage do not, so their callers must call refresh.
 * Removal through a row's buttons does refresh.
 */
package t3.eldanex.gui.output;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.docking.LayoutBuilder;
import t3.utils.gui.dialogs.notifications.Notification;

/**
 * A strip of notices above its neighbours: notifications of the main window, or an editor's keyed
 * messages. It takes no room while empty.
 */
public abstract class OutputPanel extends Composite {
	/**
	 * The map keeps insertion order, not screen order: addMessageFirst puts a row on top but at
	 * the end of the map.
	 */
	private final Map<Object, Composite> entries = new LinkedHashMap<>();
	private final List<Consumer<String>> messageListeners = new ArrayList<>();
	private final boolean closable;

	protected OutputPanel(Composite parent, int style, boolean closable) {
		super(parent, style);
		this.closable = closable;
		setLayout(LayoutBuilder.fillDefaults().spacing(0, 2).build());
		// Layout data is set only under a GridLayout parent; elsewhere refresh can hide the panel
		// but cannot exclude it from the layout.
		if (parent.getLayout() instanceof GridLayout) {
			setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		}
		// Starts hidden, since there are no entries yet.
		refresh();
	}

	public void addNotification(Notification notification) {
		add(notification, notification.title() + ": " + notification.text(), notification.actionLabel(), notification.action(), false);
		refresh();
	}

	public void addMessage(Object key, String message) {
		add(key, message, null, null, false);
	}

	public void addMessageFirst(Object key, String message) {
		add(key, message, null, null, true);
	}

	public void removeMessage(Object key) {
		Composite row = entries.remove(key);
		if (row != null) {
			row.dispose();
		}
	}

	/** The listener receives the text of each message added. */
	public void addMessageListener(Consumer<String> listener) {
		messageListeners.add(listener);
	}

	/** Shows the panel when it has entries, hides it otherwise, and lays out its parent again. */
	public void refresh() {
		if (isDisposed()) {
			return;
		}
		boolean empty = entries.isEmpty();
		// exclude takes the hidden panel out of the grid so it uses no room; setVisible alone
		// would keep its space.
		if (getLayoutData() instanceof GridData) {
			((GridData) getLayoutData()).exclude = empty;
		}
		setVisible(!empty);
		// The parent and all its descendants are laid out again, so the neighbours take over or
		// give up the room.
		getParent().layout(true, true);
	}

	private void add(Object key, String text, String actionLabel, Runnable action, boolean first) {
		// Replacing a key disposes its old row, so the new one lands at the bottom unless first is
		// set.
		removeMessage(key);
		Composite row = new Composite(this, SWT.BORDER);
		row.setLayout(LayoutBuilder.create().columns(3).build());
		row.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		Label label = new Label(row, SWT.WRAP);
		label.setText(text);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		if (action != null) {
			// The action runs before the row is removed and the panel refreshed.
			button(row, actionLabel, () -> {
				action.run();
				remove(key);
			});
		}
		if (closable) {
			button(row, "\u2715", () -> remove(key));
		}
		// The new row is already a child, so more than one child means other rows exist; moving it
		// above the first puts it on top.
		if (first && getChildren().length > 1) {
			row.moveAbove(getChildren()[0]);
		}
		entries.put(key, row);
		// Listeners get the text on every add, including re-adds under an existing key.
		messageListeners.forEach(l -> l.accept(text));
	}

	private void remove(Object key) {
		removeMessage(key);
		refresh();
	}

	private static void button(Composite row, String text, Runnable run) {
		Button b = new Button(row, SWT.PUSH | SWT.FLAT);
		b.setText(text);
		b.addListener(SWT.Selection, e -> run.run());
	}
}
