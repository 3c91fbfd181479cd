/*
 * Collects stateless helpers around SWT; most setters and checks go through isDisposed, which
 * treats null as disposed, so they quietly skip dead widgets. Work posted with asyncExec or
 * runIfAlive runs through runLogged, which logs runtime exceptions instead of letting them reach
 * the event loop. Sizes given to separators, hints and tool items pass through scale, which is
 * relative to 96 DPI. Window bounds and sash weights are read from the layout store on open and
 * written back from SWT.Close listeners.
 */
package t3.utils.docking;

import java.util.Arrays;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.TabContent;
import t3.utils.editor.HighlightableEditor;
import t3.utils.gui.theming.Theme;
import t3.utils.settings.AppSettings;
import t3.utils.settings.SettingsKey;

/**
 * Static SWT helpers: null-safe dispose checks and setters, running code on the UI thread, DPI
 * scaling, small widget builders, border painting and window placement.
 */
public final class WidgetUtils {

    /**
     * Data key under which setWidgetId stores the id, separate from the widget's unkeyed data.
     */
    private static final String WIDGET_ID = "widgetId";

    private WidgetUtils() {
    }

    /** True for null and for a disposed widget, viewer control, resource or display. */
    public static boolean isDisposed(Object o) {
        // Viewers are judged by their control; any other non-null object, such as a String, counts
        // as alive.
        if (o instanceof Widget) return ((Widget) o).isDisposed();
        if (o instanceof Viewer) return isDisposed(((Viewer) o).getControl());
        if (o instanceof Resource) return ((Resource) o).isDisposed();
        if (o instanceof Display) return ((Display) o).isDisposed();
        return o == null;
    }

    public static boolean isAlive(Object o) {
        return !isDisposed(o);
    }

    public static boolean anyDisposed(Object... objects) {
        // True when any argument is null or disposed; with no arguments it is false.
        return Arrays.stream(objects).anyMatch(WidgetUtils::isDisposed);
    }

    public static Display getDisplay() {
        // getCurrent is non-null only on a UI thread; from other threads the default display is
        // used.
        Display current = Display.getCurrent();
        return current != null ? current : Display.getDefault();
    }

    /** Runs later on the UI thread; an exception is logged. */
    public static void asyncExec(Runnable r) {
        Display display = getDisplay();
        // Posting is skipped once the display is disposed, so calls during shutdown do nothing.
        if (!display.isDisposed()) {
            display.asyncExec(() -> runLogged(r));
        }
    }

    /** Runs later on the UI thread, and only if the target (widget, viewer, display) still lives then. */
    public static void runIfAlive(Object target, Runnable r) {
        // The liveness check happens when the task runs, so a widget disposed after posting is not
        // touched.
        asyncExec(() -> {
            if (isAlive(target)) r.run();
        });
    }

    /** Runs on the UI thread and waits for it. */
    public static void syncExec(Runnable r) {
        // On the UI thread the task runs at once; elsewhere this blocks until the UI thread has
        // run it. Exceptions are not logged here.
        if (Display.getCurrent() != null) {
            r.run();
        } else {
            getDisplay().syncExec(r);
        }
    }

    public static void runSynchronized(Object lock, Runnable r) {
        // Holds the monitor of lock for the whole run.
        synchronized (lock) {
            r.run();
        }
    }

    public static void runWithBusyCursor(Object source, Runnable r) {
        // Uses the widget's display, the display itself, or the current or default one for
        // anything else.
        Display display = source instanceof Widget ? ((Widget) source).getDisplay()
                : source instanceof Display ? (Display) source : getDisplay();
        BusyIndicator.showWhile(display, r);
    }

    public static void runWithoutRedraw(Control control, Runnable r) {
        control.setRedraw(false);
        // The finally turns drawing back on even when the task throws, but not if the task
        // disposed the control.
        try {
            r.run();
        } finally {
            if (!control.isDisposed()) control.setRedraw(true);
        }
    }

    private static void runLogged(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            Logger.error(e, "UI task failed");
        }
    }

    public static void setEnabled(Widget w, boolean enabled) {
        if (isDisposed(w)) return;
        // Widgets of other kinds are ignored without error.
        if (w instanceof Control) ((Control) w).setEnabled(enabled);
        else if (w instanceof MenuItem) ((MenuItem) w).setEnabled(enabled);
        else if (w instanceof ToolItem) ((ToolItem) w).setEnabled(enabled);
    }

    public static void setText(Widget w, String text) {
        if (isDisposed(w)) return;
        // Item covers menu, tool and tab items; any other widget kind is ignored.
        if (w instanceof Item) ((Item) w).setText(text);
        else if (w instanceof Label) ((Label) w).setText(text);
        else if (w instanceof Button) ((Button) w).setText(text);
    }

    public static void setEnabledRecursively(Control control, boolean enabled) {
        if (isDisposed(control)) return;
        // Each descendant gets the same state, so enabling again also enables children that were
        // disabled before.
        control.setEnabled(enabled);
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) setEnabledRecursively(child, enabled);
        }
    }

    /** Sets the grid spacing of the composite, or of a tool bar's parent. */
    public static void setSpacing(Composite c, Point spacing) {
        // Nothing changes when neither the composite nor the fallback parent uses a GridLayout.
        GridLayout layout = gridLayoutOf(c);
        if (layout != null) {
            layout.horizontalSpacing = spacing.x;
            layout.verticalSpacing = spacing.y;
        }
    }

    /**
     * Only the horizontal spacing changes.
     */
    public static void setSpacing(Composite c, int horizontal) {
        GridLayout layout = gridLayoutOf(c);
        if (layout != null) layout.horizontalSpacing = horizontal;
    }

    public static void applyPadding(Composite c, Point padding) {
        GridLayout layout = gridLayoutOf(c);
        if (layout != null) {
            // Sets the uniform margins; per-side margins stay as they are.
            layout.marginWidth = padding.x;
            layout.marginHeight = padding.y;
        }
    }

    private static GridLayout gridLayoutOf(Composite c) {
        // A composite without a layout, such as a tool bar, is looked up through its parent.
        // Example: a tool bar inside a grid composite yields that composite's GridLayout.
        Composite owner = c.getLayout() == null && c.getParent() != null ? c.getParent() : c;
        return owner.getLayout() instanceof GridLayout ? (GridLayout) owner.getLayout() : null;
    }

    public static void setLayoutData(Control control, Object data) {
        // Null or disposed controls are skipped.
        if (!isDisposed(control)) control.setLayoutData(data);
    }

    /** Tags the widget with an id for UI tests. */
    public static void setWidgetId(Widget w, String id) {
        w.setData(WIDGET_ID, id);
    }

    /** Screen DPI relative to 96. */
    public static double getScaleFactor() {
        // Uses the horizontal DPI only. Example: 144 DPI gives 1.5.
        return getDisplay().getDPI().x / 96.0;
    }

    public static int scale(int size) {
        // Rounded to the nearest pixel: at 1.5, scale(20) is 30 and scale(5) is 8.
        return (int) Math.round(size * getScaleFactor());
    }

    /** An image needs a width of at least one pixel. */
    public static int toImageWidth(int width) {
        // Zero and negative widths become 1.
        return Math.max(1, width);
    }

    public static ToolItem addSeparator(ToolBar bar) {
        return new ToolItem(bar, SWT.SEPARATOR);
    }

    public static ToolItem addSeparator(ToolBar bar, int width) {
        ToolItem item = addSeparator(bar);
        // The width is given in unscaled pixels and scaled here.
        item.setWidth(scale(width));
        return item;
    }

    /** A horizontal line across all columns of a grid, or a separator item in a tool bar. */
    public static Control addSeparator(Composite parent) {
        if (parent instanceof ToolBar) {
            // For a tool bar the bar itself is returned, not the new item.
            addSeparator((ToolBar) parent);
            return parent;
        }
        Label line = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
        // The line spans every grid column so it crosses the whole row; a non-grid parent counts
        // as one column.
        int columns = parent.getLayout() instanceof GridLayout ? ((GridLayout) parent.getLayout()).numColumns : 1;
        line.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).span(columns, 1).build());
        return line;
    }

    /** A separator item holding a label: a vertical line, or blank space when line is false. */
    public static ToolItem createSeparatorItem(ToolBar bar, int width, boolean line) {
        ToolItem item = new ToolItem(bar, SWT.SEPARATOR);
        // The label is a child of the bar and becomes the item's control, so it is drawn in the
        // separator's place.
        Label label = new Label(bar, line ? SWT.SEPARATOR | SWT.VERTICAL : SWT.NONE);
        item.setWidth(scale(width));
        item.setControl(label);
        return item;
    }

    public static ToolItem addSpacer(ToolBar bar, int width) {
        return createSeparatorItem(bar, width, false);
    }

    public static Label addSpacer(Composite parent) {
        Label spacer = new Label(parent, SWT.NONE);
        spacer.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        return spacer;
    }

    /** Blank space that takes the width the tool bar's other items leave free. */
    public static ToolItem addFlexibleSpace(ToolBar bar) {
        ToolItem space = createSeparatorItem(bar, 0, false);
        // Recomputed only on resize, so items added later take effect at the next resize. Example:
        // a 500 pixel bar whose other items use 320 gives the space 180; an overfull bar gives 0.
        bar.addListener(SWT.Resize, e -> {
            int used = Arrays.stream(bar.getItems()).filter(i -> i != space).mapToInt(i -> i.getWidth()).sum();
            space.setWidth(Math.max(0, bar.getClientArea().width - used));
        });
        return space;
    }

    public static Label addVerticalSeparator(Composite parent, GridData data) {
        Label line = new Label(parent, SWT.SEPARATOR | SWT.VERTICAL);
        line.setLayoutData(data);
        return line;
    }

    public static Label createWrappedLabel(Composite parent, String text) {
        Label label = new Label(parent, SWT.WRAP);
        label.setText(text);
        // The 300 pixel width hint gives the label a width to wrap at; grabbing lets it widen with
        // its cell.
        label.setLayoutData(LayoutDataBuilder.create().grab(true, false).hint(scale(300), SWT.DEFAULT).build());
        return label;
    }

    /** An information icon whose tooltip shows the text. */
    public static Control createInfoIcon(Composite parent, String text) {
        Label icon = new Label(parent, SWT.NONE);
        // The system information image belongs to the display and must not be disposed by the
        // label's owner.
        icon.setImage(parent.getDisplay().getSystemImage(SWT.ICON_INFORMATION));
        icon.setToolTipText(text);
        return icon;
    }

    /** Like {@link #createInfoIcon(Composite, String)}, with the tooltip wrapped to about maxWidth pixels. */
    public static Control createInfoIcon(Composite parent, String text, int maxWidth) {
        return createInfoIcon(parent, wrap(text, maxWidth));
    }

    public static ToolItem addHelpTooltip(ToolBar bar, String text, int maxWidth) {
        ToolItem item = new ToolItem(bar, SWT.PUSH);
        item.setImage(bar.getDisplay().getSystemImage(SWT.ICON_INFORMATION));
        item.setToolTipText(wrap(text, maxWidth));
        return item;
    }

    private static String wrap(String text, int maxWidth) {
        // Assumes about 7 pixels per character, with at least 20 columns. Example: maxWidth 350
        // gives 50 columns; 100 gives 20.
        int columns = Math.max(20, maxWidth / 7);
        // The -1 limit keeps trailing empty lines; each line is wrapped on its own and the lines
        // are rejoined with newlines.
        return Arrays.stream(text.split("\n", -1)).map(l -> WordUtils.wrap(l, columns)).reduce((a, b) -> a + "\n" + b).orElse("");
    }

    public static BaseTabFolder createTabFolder(Composite parent) {
        // Tab folders made here always have a border.
        return new BaseTabFolder(parent, true);
    }

    public static CTabItem createTabItem(CTabFolder folder, int style) {
        return new CTabItem(folder, style);
    }

    public static CTabItem createTabItem(CTabFolder folder, int style, int index) {
        return new CTabItem(folder, style, index);
    }

    public static boolean hasNoItems(CTabFolder folder) {
        // A null or disposed folder counts as having no items.
        return isDisposed(folder) || folder.getItemCount() == 0;
    }

    /** The dock tab that holds the control, or null. */
    public static DTabItem findTabItem(Control control) {
        // Walks up from the control; at each level it looks for a tab whose control is that
        // ancestor, so the nearest enclosing dock tab wins.
        for (Control c = control; c != null && !c.isDisposed(); c = c.getParent()) {
            if (c.getParent() instanceof CTabFolder) {
                for (CTabItem item : ((CTabFolder) c.getParent()).getItems()) {
                    // Tabs that are plain CTabItems are passed over, and the search goes on
                    // upward.
                    if (item.getControl() == c && item instanceof DTabItem) return (DTabItem) item;
                }
            }
        }
        return null;
    }

    public static void disposeChildren(Composite parent) {
        // getChildren returns a copy, so disposing while looping does not disturb the loop.
        for (Control child : parent.getChildren()) child.dispose();
    }

    public static Composite createContent(Composite parent, Function<Composite, Composite> factory) {
        return factory.apply(parent);
    }

    public static Button createCheckBox(Composite parent) {
        return new Button(parent, SWT.CHECK);
    }

    /** Draws lines of the colour along the chosen sides of the control's client area. */
    public static void drawBorder(GC gc, Control control, Color color, boolean top, boolean bottom, boolean left, boolean right) {
        // Uses the control's full size, with the far edges at size minus one. Example: a 100x20
        // control gets its bottom line at y 19.
        Point size = control.getSize();
        Color old = gc.getForeground();
        gc.setForeground(color);
        int x2 = size.x - 1, y2 = size.y - 1;
        if (top) gc.drawLine(0, 0, x2, 0);
        if (bottom) gc.drawLine(0, y2, x2, y2);
        if (left) gc.drawLine(0, 0, 0, y2);
        if (right) gc.drawLine(x2, 0, x2, y2);
        // The GC's foreground is restored so the caller's later drawing keeps its colour.
        gc.setForeground(old);
    }

    public static void drawBorder(GC gc, Control control, Color color) {
        drawBorder(gc, control, color, true, true, true, true);
    }

    public static void drawBorder(GC gc, Control control, boolean top, boolean bottom, boolean left, boolean right) {
        drawBorder(gc, control, borderColor(), top, bottom, left, right);
    }

    public static void drawBorder(GC gc, Control control) {
        drawBorder(gc, control, borderColor());
    }

    private static Color borderColor() {
        // Theme colour named smooth-border, passing system grey as the fallback.
        return Theme.getColor("smooth-border", getDisplay().getSystemColor(SWT.COLOR_GRAY));
    }

    public static void paintBackground(GC gc, Control control) {
        Color old = gc.getBackground();
        // Fills the whole control size with its background, then restores the GC's background.
        gc.setBackground(control.getBackground());
        Point size = control.getSize();
        gc.fillRectangle(0, 0, size.x, size.y);
        gc.setBackground(old);
    }

    /** Gives the control and the children without a background of their own the theme background. */
    public static void applyTheme(Control control) {
        // Theme colour named primary-background, with the system widget background as fallback.
        applyTheme(control, Theme.getColor("primary-background", control.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND)));
    }

    public static void applyTheme(Control control, Color background) {
        if (isDisposed(control)) return;
        // INHERIT_DEFAULT is what lets children without their own background take this one; only
        // this control's background is set.
        if (control instanceof Composite) ((Composite) control).setBackgroundMode(SWT.INHERIT_DEFAULT);
        control.setBackground(background);
    }

    public static void markAsHeading(Control label) {
        // The bold font comes from the JFace registry, which owns it, so it is not disposed here.
        label.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
    }

    /** Opens web and mail links of the Link in the system browser. */
    public static void openLinksInBrowser(Link link) {
        link.addListener(SWT.Selection, e -> {
            // Matches http, https and mailto case-insensitively; other link targets are ignored
            // here, for other listeners to handle.
            if (e.text != null && e.text.matches("(?i)(https?|mailto):.*")) Program.launch(e.text);
        });
    }

    /** The menu is disposed together with its owner. */
    public static void registerMenu(Control owner, Menu menu) {
        // In SWT a menu belongs to the shell, so without this it would outlive the owner.
        owner.addDisposeListener(e -> {
            if (!menu.isDisposed()) menu.dispose();
        });
    }

    /** Shows the menu below the tool item. */
    public static void showMenu(ToolItem item, Menu menu) {
        Rectangle r = item.getBounds();
        // Places the menu's top left at the item's bottom-left corner, converted to display
        // coordinates.
        menu.setLocation(item.getParent().toDisplay(r.x, r.y + r.height));
        menu.setVisible(true);
    }

    /** A context menu with a Copy item that puts the control's text on the clipboard. */
    public static Menu installContextMenu(Control control) {
        Menu menu = new Menu(control);
        MenuItem copy = new MenuItem(menu, SWT.PUSH);
        copy.setText("&Copy");
        copy.addListener(SWT.Selection, e -> {
            // Text comes from a Label, StyledLabel or CLabel; other controls copy their tooltip
            // instead.
            String text = control instanceof Label ? ((Label) control).getText()
                    : control instanceof StyledLabel ? ((StyledLabel) control).getText()
                    : control instanceof CLabel ? ((CLabel) control).getText() : control.getToolTipText();
            // Null or empty text copies nothing; the clipboard is opened and disposed for each
            // copy.
            if (StringUtils.isNotEmpty(text)) {
                Clipboard clipboard = new Clipboard(control.getDisplay());
                clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
                clipboard.dispose();
            }
        });
        // Any earlier menu is disposed and replaced.
        if (control.getMenu() != null) control.getMenu().dispose();
        control.setMenu(menu);
        return menu;
    }

    /** Selects the tabs that hold the control and brings its window to the front. */
    public static void bringToFront(Control control) {
        if (isDisposed(control)) return;
        // Every enclosing tab folder selects the tab on the path, so nested folders all show the
        // control.
        for (Control c = control; c.getParent() != null; c = c.getParent()) {
            if (c.getParent() instanceof CTabFolder) {
                CTabFolder folder = (CTabFolder) c.getParent();
                for (CTabItem item : folder.getItems()) {
                    if (item.getControl() == c) folder.setSelection(item);
                }
            }
        }
        Shell shell = control.getShell();
        // Restores a minimized window before forcing activation.
        if (shell.getMinimized()) shell.setMinimized(false);
        shell.setVisible(true);
        shell.forceActive();
    }

    public static Monitor getMonitor(Shell shell) {
        Monitor monitor = shell.getMonitor();
        // Falls back to the primary monitor when the shell reports none.
        return monitor != null ? monitor : shell.getDisplay().getPrimaryMonitor();
    }

    /** Names the monitor by its size, so settings can be kept per monitor. */
    public static String getMonitorKey(Shell shell) {
        Rectangle b = getMonitor(shell).getBounds();
        // Example: a 1920 by 1080 monitor gives 1920x1080; two monitors of the same size share the
        // key.
        return b.width + "x" + b.height;
    }

    /** Restores the bounds saved under the prefix and saves them again when the shell closes. */
    public static void restoreShellBounds(Shell shell, String prefix) {
        SettingsKey store = AppSettings.getInstance().getLayoutStore();
        // Stored as four ints, x, y, width and height; any other length is ignored.
        int[] b = store.getWeights(prefix + "bounds");
        if (b != null && b.length == 4) {
            Rectangle bounds = new Rectangle(b[0], b[1], b[2], b[3]);
            // Applied only if the rectangle touches some current monitor, so a window is not
            // restored off screen.
            if (Arrays.stream(shell.getDisplay().getMonitors()).anyMatch(m -> m.getBounds().intersects(bounds))) {
                shell.setBounds(bounds);
            }
        }
        // Defaults to not maximized when nothing is stored.
        shell.setMaximized(store.getBoolean(prefix + "maximized", false));
        shell.addListener(SWT.Close, e -> {
            store.putBoolean(prefix + "maximized", shell.getMaximized());
            // Bounds are saved only in the normal state, so a maximized or minimized window keeps
            // the last normal bounds.
            if (!shell.getMaximized() && !shell.getMinimized()) {
                Rectangle r = shell.getBounds();
                store.putWeights(prefix + "bounds", new int[] { r.x, r.y, r.width, r.height });
            }
        });
    }

    /** Restores the sash weights saved under key and monitor, and calls onStore when the shell closes. */
    public static void trackSashWeights(Shell shell, String key, SashForm sash, Listener onStore) {
        // The key is followed by the monitor key, such as 1920x1080, so each monitor size keeps
        // its own weights.
        int[] weights = AppSettings.getInstance().getLayoutStore().getWeights(key + getMonitorKey(shell));
        // Weights are applied only when their count matches the sash's current children.
        if (weights != null && weights.length == sash.getWeights().length) {
            sash.setWeights(weights);
        }
        // Saving is left to onStore.
        shell.addListener(SWT.Close, onStore);
    }

    public static int toInt(RGB rgb) {
        // Packs as 0xRRGGBB. Example: (255, 128, 0) gives 0xFF8000.
        return (rgb.red << 16) | (rgb.green << 8) | rgb.blue;
    }

    public static RGB toRGB(int value) {
        // Inverse of toInt; bits above the low 24 are ignored.
        return new RGB((value >> 16) & 0xFF, (value >> 8) & 0xFF, value & 0xFF);
    }

    public static boolean isEnterKey(int keyCode) {
        // Accepts both the main and keypad Enter keys.
        return keyCode == SWT.CR || keyCode == SWT.KEYPAD_CR;
    }

    public static boolean isModifierPressed(int stateMask) {
        // True when any modifier in SWT.MODIFIER_MASK is held.
        return (stateMask & SWT.MODIFIER_MASK) != 0;
    }

    public static boolean isEmpty(HighlightableEditor editor) {
        // A null or disposed editor, or blank text, counts as empty.
        return isDisposed(editor) || StringUtils.isBlank(editor.getText());
    }

    /** True when the shell shows a dialog of its own. */
    public static boolean isBusy(Shell shell) {
        // Looks at the shell's child shells; a null or disposed shell is never busy.
        return !isDisposed(shell) && Arrays.stream(shell.getShells()).anyMatch(Shell::isVisible);
    }

    /** Asks the tab's content whether it may close. */
    public static boolean canClose(DTabItem tab) {
        TabContent content = tab.getTabControl();
        // Content that is null or disposed is closed without being asked.
        return isDisposed(content) || content.confirmClose();
    }

    public static void layout(Composite c) {
        // Both flags true: caches are flushed and every descendant is laid out too.
        c.layout(true, true);
    }

    public static void pack(Control c) {
        c.pack();
    }
}
