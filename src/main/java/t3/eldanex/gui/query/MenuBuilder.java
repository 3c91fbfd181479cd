/*
 * Default helpers for building push menu items in SWT. addMenuItem delegates to
 * addMenuItemWithIcon, which creates the item, gives it an icon or initializes it, and wires the
 * consumer as its selection handler. attachMenuVisitor makes the tree node accept an ApplyListener
 * that wraps this builder.
 */
package t3.eldanex.gui.query;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.resourcetree.TreeNode;
import t3.utils.gui.AcceleratorMenuItem;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

public interface MenuBuilder {

	default void attachMenuVisitor(Menu menu, TreeNode node) {
		node.accept(new ApplyListener(this));
	}
	
	default MenuItem addMenuItem(Menu menu, String text, Consumer consumer ) {
		return addMenuItemWithIcon(menu, text, null, consumer);
	}
	
	default AcceleratorMenuItem addMenuItemWithIcon(Menu menu, String text, IconName name, Consumer consumer) {
		AcceleratorMenuItem result = new AcceleratorMenuItem(menu, SWT.PUSH);
		result.setText(text);
		// Without an icon the item is initialized instead of being given an image.
		if (name == null)
			result.initialize();
		else 
			result.setImage(IconLoader.load(name));
		result.addSelectionListener(SelectionListener.widgetSelectedAdapter(consumer));
		return result;
	}
}
