/*
 * Base for the sidebar's panels. The constructor nests a content composite inside the panel and
 * puts a header, with a title label and toolbar, inside that content. It then calls getTitle,
 * addToolItems and initContent. Because the header sits inside content, moving content into a
 * popup moves the header too. savedWeights holds the split-pane weights that Sidebar stores when
 * maximizing the panel and restores when showing it alone.
 */
package t3.eldanex.gui.resources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;

import app.eldanex.gui.AppWindow;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.gui.theming.Theme;
import t3.utils.docking.WidgetUtils;

/**
 * Base class for panels in the sidebar like operations and my resources,
 * provides header, toolbar, content, and remembers the last split weights.
 */
public abstract class SidebarPanel extends Composite {

    final Composite header;
    final Label titleLabel;
    final ToolBar toolBar;
    private Composite content;

    /**
     * Null until Sidebar.maximizePanel first stores weights; Sidebar.showOnlyPanel passes it
     * straight to the split pane.
     */
    int[] savedWeights;
    protected AppWindow appWindow;

    public abstract String getTitle();
    public abstract void addToolItems();
    public abstract void initContent();

    /**
     * Creates panel with label header, toolbar, and center content area.
     * Subclasses override {@link SidebarPanel#addToolItems()} and
     * {@link SidebarPanel#initContent()} to customize.
     */
    SidebarPanel(Composite parent, int style, AppWindow appWindow) {
        super(parent, style);
        this.appWindow = appWindow;

        setLayout(LayoutBuilder.fillDefaults().margins(5,0).build());
        setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

        this.content = new Composite(this, SWT.NONE);
        content.setLayout(LayoutBuilder.fillDefaults().margins(5,0).build());
        content.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

        // Header with title label and toolbar
        this.header = new Composite(content, SWT.NONE);
        header.setLayoutData(LayoutDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        header.setLayout(LayoutBuilder.create().columns(2).spacing(11, 5).build());
        header.addPaintListener(e -> {
            WidgetUtils.drawBorder(e.gc,
                    header,
                    Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)),
                    true, false, false, false);
        });

        this.titleLabel = new Label(header, SWT.NONE);
        // getTitle, addToolItems and initContent run from this constructor, before the subclass's
        // own field initializers and constructor body. Their overrides must therefore not depend
        // on subclass fields.
        titleLabel.setText(getTitle());
        titleLabel.setBackground(header.getBackground());
        titleLabel.setLayoutData(LayoutDataBuilder.swtDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .grab(true, false).build());

        this.toolBar = (ToolBar) WidgetFactory.TOOLBAR.create(header);
        toolBar.setBackground(header.getBackground());

        addToolItems();
        initContent();
    }

    public Composite getContent() {
        return content;
    }

    public int[] getSavedWeights() {
        return savedWeights;
    }

    public void setSavedWeights(int[] savedWeights) {
        this.savedWeights = savedWeights;
    }

    /**
     * Sidebar uses this to keep the panel area at least tall enough for this header.
     */
    int getHeaderHeight() {
        return header.getClientArea().height;
    }
}
