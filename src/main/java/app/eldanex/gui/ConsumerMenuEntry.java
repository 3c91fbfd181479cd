/*
 * Menu entry that delegates to a caller-supplied callback, letting a builder insert arbitrary
 * items when the menu is populated.
 */
package app.eldanex.gui;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Menu;

class ConsumerMenuEntry implements MenuEntry
{
    private final Consumer<Menu> consumer;

    public ConsumerMenuEntry(final Consumer<Menu> consumer)
    {
        this.consumer = consumer;
    }

    @Override
    public void addTo(final Menu menu)
    {
        this.consumer.accept(menu);
    }
}
