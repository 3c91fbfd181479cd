package t3.eldanex.gui.editor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.editor.HighlightableEditor;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

/**
 * The row below a script editor: the automatic proposals toggle, a status text (e.g. the error
 * count) and a help link.
 */
public class HintBar extends Composite {

    final HighlightableEditor editor;
    private final ToolItem toggle;
    private final Label status;
    private final Link link;

    public HintBar(Composite parent, HighlightableEditor editor, int margin) {
        super(parent, SWT.NONE);
        this.editor = editor;
        setLayout(LayoutBuilder.create().columns(3).margins(margin, 2).build());
        setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        ToolBar bar = new ToolBar(this, SWT.FLAT);
        toggle = new ToolItem(bar, SWT.CHECK);
        toggle.setImage(IconLoader.load(IconName.WandSmall));
        status = new Label(this, SWT.NONE);
        status.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        link = new Link(this, SWT.NONE);
    }

    public ToolItem getToolItem() {
        return toggle;
    }

    /** The tooltip of the proposals toggle. */
    public void setHint(String hint) {
        toggle.setToolTipText(hint);
    }

    public void addToggleListener(int eventType, Listener listener) {
        toggle.addListener(eventType, listener);
    }

    /** Shows the status text, in red for an error. */
    public void setStatus(String text, boolean error) {
        status.setText(text);
        status.setForeground(error ? getDisplay().getSystemColor(SWT.COLOR_RED) : null);
        layout(true);
    }

    /** The text of the help link. */
    public void setLabel(String text) {
        link.setText("<a>" + text + "</a>");
        layout(true);
    }

    public void addLinkListener(int eventType, Listener listener) {
        link.addListener(eventType, listener);
    }
}
