/*
 * Each constant holds a maker that creates one kind of control with a fixed set of style bits as a
 * child of the given parent. create calls the maker and casts the result to whatever type the
 * caller expects.
 */
package t3.utils.docking;

import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;

/**
 * Makers of the program's standard widgets.
 */
public enum WidgetFactory {
    TOOLBAR(p -> new ToolBar(p, SWT.FLAT | SWT.RIGHT)),
    TEXT(p -> new Text(p, SWT.BORDER | SWT.SINGLE)),
    TEXT_AREA(p -> new Text(p, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL)),
    /**
     * Uses StyledText rather than Text, unlike TEXT_AREA.
     */
    MULTILINE_TEXT(p -> new StyledText(p, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL)),
    COMBO(p -> new Combo(p, SWT.DROP_DOWN | SWT.BORDER)),
    COMBO_BOX_READONLY(p -> new Combo(p, SWT.DROP_DOWN | SWT.READ_ONLY)),
    TREE(p -> new Tree(p, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL)),
    CHECKBOX_TREE(p -> new Tree(p, SWT.BORDER | SWT.CHECK | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL)),
    TABLE(p -> new Table(p, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL));

    private final Function<Composite, Control> maker;

    WidgetFactory(Function<Composite, Control> maker) {
        this.maker = maker;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T create(Composite parent) {
        // The cast is unchecked: assigning TEXT to a Combo variable compiles but throws
        // ClassCastException when run.
        return (T) maker.apply(parent);
    }
}
