/*
 * Collects menu entries into sections that MenuUtils.populate turns into menu items, with
 * separators between non-empty sections.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Menu;

public class MenuBuilder
{
    /**
     * Always holds at least one list, because the constructor adds the first one, so addItem works
     * before any startSection call.
     */
    final List<List<MenuEntry>> sections = new ArrayList<>();

    private List<MenuEntry> currentSection = new ArrayList<>();

    public MenuBuilder()
    {
        this.sections.add(this.currentSection);
    }

    public void addItem(final String label, final boolean enabled, final int accelerator, final Runnable action)
    {
        this.currentSection.add(new MenuActionItem(label, enabled, accelerator, action));
    }

    /**
     * The shorter overloads default to enabled and an accelerator of 0, which means none.
     */
    public void addItem(final String label, final Runnable action)
    {
        addItem(label, true, 0, action);
    }

    public void addItem(final String label, final boolean enabled, final Runnable action)
    {
        addItem(label, enabled, 0, action);
    }

    public void addItem(final String label, final int accelerator, final Runnable action)
    {
        addItem(label, true, accelerator, action);
    }

    public void addCustom(final Consumer<Menu> consumer)
    {
        this.currentSection.add(new ConsumerMenuEntry(consumer));
    }

    public void startSection()
    {
        // Starting a section twice in a row leaves an empty section, which populate skips so no
        // double separator appears.
        this.currentSection = new ArrayList<>();
        this.sections.add(this.currentSection);
    }
}
