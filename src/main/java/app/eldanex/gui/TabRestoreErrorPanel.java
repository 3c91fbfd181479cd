/*
 * Fills a tab whose content could not be restored with a centred notice and a Close Tab button,
 * while holding on to the state it was given. The constructor builds every widget and create then
 * calls initialize, so callers must go through create. getState returns that stored property bag,
 * and the panel counts as persistent only when the bag is non-null.
 */
package app.eldanex.gui;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.ao.tabs.TabContent;
import t3.utils.gui.ColorUtils;
import t3.utils.gui.TutorialPanel;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.Theme2;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

/**
 * Shown in place of a tab whose content could not be restored.
 */
public final class TabRestoreErrorPanel extends TabContent
{
    /**
     * The state returned by getState; it may be null, which makes the panel non-persistent.
     */
    private final PropertyBag handler;
    private final ParamMap listener;

    public static TabRestoreErrorPanel create(Composite parent, PropertyBag handler, ParamMap listener)
    {
        TabRestoreErrorPanel panel = new TabRestoreErrorPanel(parent, handler, listener);
        panel.initialize();
        return panel;
    }

    private TabRestoreErrorPanel(Composite parent, PropertyBag handler, ParamMap listener2)
    {
        super(parent, SWT.NONE);
        this.handler = handler;
        this.listener = listener2;

        // Three columns of unequal width, with no margins or spacing, so that a grabbing spacer on
        // each side keeps the notice in the middle.
        this.setLayout(LayoutBuilder.create()
                .columns(3)
                .equalWidth(false)
                .margins(0, 0)
                .spacing(0, 0)
                .margins(0, 0, 0, 0)
                .build());

        Label label = new Label(this, SWT.NONE);
        label.setLayoutData(LayoutDataBuilder.create()
                .align(GridData.FILL, GridData.FILL)
                .span(1, 1)
                .grab(true, true)
                .build());

        // The content callback fills the notice body with wrapped explanatory text and a Close Tab
        // button below it.
        new TutorialPanel(this, IconLoader.load(IconName.Exclamation), "There was a problem restoring this tab", false,
                (Consumer<Composite>) content ->
                {
                    Label l = new Label(content, SWT.WRAP);
                    l.setLayoutData(LayoutDataBuilder.create()
                            .grab(true, true)
                            .build());
                    l.setText("Studio 3T could not restore the content of this tab. To show its content again, please close it and open a new instance.");
                    // In the dark theme the text uses the theme's alternate text colour; otherwise
                    // it uses a fixed dark grey.
                    l.setForeground(Theme2.INSTANCE.isDark() ? Theme.getColor("text-alternate") : ColorUtils.rgb(66, 66, 66));
                    
                    Button close = new Button(content, SWT.PUSH);
                    close.setText("Close Tab");
                    close.setLayoutData(LayoutDataBuilder.create()
                            .align(SWT.LEFT, SWT.TOP)
                            .grab(false, true)
                            .indent(0, 5)
                            .build());
                    // Inside the lambda, this still refers to the panel, so the adapter closes the
                    // tab that holds this panel.
                    close.addSelectionListener(new CloseTabSelectionAdapter(this));
                });

        // The right spacer mirrors the left label and fills the third column.
        Label filler = new Label(this, SWT.NONE);
        filler.setLayoutData(LayoutDataBuilder.create()
                .align(GridData.FILL, GridData.FILL)
                .span(1, 1)
                .grab(true, true)
                .build());
    }

    @Override
    public final PropertyBag getState()
    {
        return handler;
    }

    /** Kept only when it holds the state that could not be restored. */
    @Override
    public boolean isPersistent()
    {
        return handler != null;
    }
}
