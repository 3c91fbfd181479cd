package t3.eldanex.gui.output;

import org.eclipse.swt.widgets.Composite;

/**
 * The notice strip as used by the main window and the editors.
 */
public class DefaultOutputPanel extends OutputPanel {
	/** Entries can be closed by the user. */
	public DefaultOutputPanel(Composite parent, int style) {
		this(parent, style, true);
	}

	/**
	 * @param closable whether each entry has a close button
	 */
	public DefaultOutputPanel(Composite parent, int style, boolean closable) {
		super(parent, style, closable);
	}
}
