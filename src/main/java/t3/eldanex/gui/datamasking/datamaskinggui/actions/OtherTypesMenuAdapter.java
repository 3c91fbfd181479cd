/*
 * Rebuilds a type menu from scratch each time its selection event fires, then shows it. The set of
 * getMongoType values of all the dialog's rules is computed once and handed to every
 * owner.addTypeItems call, together with a MenuBuilder and one type kind. Common kinds plus the
 * default numeric and text types go into the main menu. Rarer kinds go into a submenu attached
 * under a trailing 'Other types' cascade item.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.eldanex.gui.MenuBuilder;
import app.eldanex.gui.MenuUtils;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingRule;
import t3.utils.docking.WidgetUtils;
import t3.utils.sqlexport.types.NumericSqlTypes;
import t3.utils.sqlexport.model.SqlIdentifierKind;
import t3.utils.sqlexport.types.TextSqlTypes;

class OtherTypesMenuAdapter
    extends SelectionAdapter {

  final Menu         menu;
  final FieldEditDialog owner;

  OtherTypesMenuAdapter(FieldEditDialog owner,
                        Menu menu) {
    this.owner = owner;
    this.menu = menu;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    // Does nothing once the menu has been disposed, since a disposed menu can no longer take
    // items.
    if (WidgetUtils.isDisposed(menu)) {
      return;
    }
    // Created as a drop-down child of the main menu so it can be attached to the cascade item at
    // the end.
    final Menu otherTypesMenu = new Menu(menu);
    MenuUtils.clearMenu(otherTypesMenu);

    // Removes the items of the previous selection so they do not pile up on each rebuild.
    MenuUtils.clearMenu(menu);

    final MenuBuilder otherTypesMenuBuilder = new MenuBuilder();
    final MenuBuilder menuBuilder = new MenuBuilder();

    // Collected into an unmodifiable set, so rules sharing a type count once; the same set is
    // passed to every call below.
    final Set initialTypes =
        owner.rules.stream()
            .map(MaskingRule::getMongoType)
            .collect(Collectors.toUnmodifiableSet());

    // These ten kinds make up the 'Other types' submenu, in this order.
    owner.addTypeItems(otherTypesMenuBuilder,
                       initialTypes,
                       SqlIdentifierKind.BINARY);
    owner.addTypeItems(otherTypesMenuBuilder,
                       initialTypes,
                       SqlIdentifierKind.REGULAR_EXPRESSION);
    owner.addTypeItems(otherTypesMenuBuilder,
                       initialTypes,
                       SqlIdentifierKind.JAVASCRIPT);
    owner.addTypeItems(otherTypesMenuBuilder,
                       initialTypes,
                       SqlIdentifierKind.JAVASCRIPT_WITH_SCOPE);
    owner.addTypeItems(otherTypesMenuBuilder,
                       initialTypes,
                       SqlIdentifierKind.SYMBOL);
    owner.addTypeItems(otherTypesMenuBuilder,
                       initialTypes,
                       SqlIdentifierKind.TIMESTAMP);
    owner.addTypeItems(otherTypesMenuBuilder,
                       initialTypes,
                       SqlIdentifierKind.MIN_KEY);
    owner.addTypeItems(otherTypesMenuBuilder,
                       initialTypes,
                       SqlIdentifierKind.MAX_KEY);
    owner.addTypeItems(otherTypesMenuBuilder,
                       initialTypes,
                       SqlIdentifierKind.UNDEFINED);
    owner.addTypeItems(otherTypesMenuBuilder,
                       initialTypes,
                       SqlIdentifierKind.DB_POINTER);

    // The submenu is filled before the main menu is rebuilt.
    MenuUtils.populate(otherTypesMenu, otherTypesMenuBuilder);

    // The main menu gets these eight kinds, followed by the default numeric and text types.
    owner.addTypeItems(menuBuilder,
                       initialTypes,
                       SqlIdentifierKind.OBJECT);
    owner.addTypeItems(menuBuilder,
                       initialTypes,
                       SqlIdentifierKind.ARRAY);
    owner.addTypeItems(menuBuilder,
                       initialTypes,
                       SqlIdentifierKind.OBJECT_ID);
    owner.addTypeItems(menuBuilder,
                       initialTypes,
                       SqlIdentifierKind.BOOLEAN);
    owner.addTypeItems(menuBuilder,
                       initialTypes,
                       SqlIdentifierKind.DATE);
    owner.addTypeItems(menuBuilder,
                       initialTypes,
                       SqlIdentifierKind.NULL);
    owner.addTypeItems(menuBuilder,
                       initialTypes,
                       SqlIdentifierKind.DOUBLE);
    owner.addTypeItems(menuBuilder,
                       initialTypes,
                       SqlIdentifierKind.DECIMAL128);
    owner.addTypeItems(menuBuilder,
                       initialTypes,
                       NumericSqlTypes.getDefaultType());
    owner.addTypeItems(menuBuilder,
                       initialTypes,
                       TextSqlTypes.getDefaultType());

    MenuUtils.populate(menu, menuBuilder);

    // Added after populate, so the cascade item is always the last entry of the menu.
    final MenuItem otherTypes = new MenuItem(menu, SWT.CASCADE);
    otherTypes.setText("Other types");

    otherTypes.setMenu(otherTypesMenu);
    // Shows the rebuilt menu straight away.
    menu.setVisible(true);
  }
}
