/*
 * Helpers for SWT menus: emptying a menu, filling it from a builder's sections with separators
 * between them, and adding a trailing separator only where one is needed.
 */
package app.eldanex.gui;

import com.google.common.base.Predicates;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class MenuUtils
{
    public static void clearMenu(final Menu menu)
    {
        for (final MenuItem i : menu.getItems())
        {
            i.dispose();
        }
    }

    public static void populate(final Menu menu, final MenuBuilder builder)
    {
        populateSections(menu, builder.sections);
    }

    private static void populateSections(final Menu menu, final List<List<MenuEntry>> sections)
    {
        // Empty sections are dropped first so separators fall only between sections with entries;
        // sections [A], [], [B, C] give A, separator, B, C.
        final List<List<MenuEntry>> nonEmptySections = sections.stream().filter(Predicates.not(List::isEmpty)).collect(Collectors.toList());
        for (int i = 0; i < nonEmptySections.size(); i++)
        {
            if (i > 0)
            {
                new MenuItem(menu, SWT.SEPARATOR);
            }
            for (final MenuEntry e : nonEmptySections.get(i))
            {
                e.addTo(menu);
            }
        }
    }

    public static void appendSeparator(final Menu menu)
    {
        // Adds nothing to an empty menu or one already ending in a separator, so separators are
        // never leading or doubled.
        if (menu.getItemCount() != 0
                && (menu.getItem(
                        menu.getItemCount() - 1).getStyle()
                        & SWT.SEPARATOR) == 0)
        {
            new MenuItem(menu, SWT.SEPARATOR);
        }
    }

}
