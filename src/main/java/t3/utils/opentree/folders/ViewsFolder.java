/*
 * Lists the views of its database as view sources, each from the definition its ViewInfo yields.
 * Background is false, so resetItems must run before real items appear.
 */
package t3.utils.opentree.folders;

import app.utils.connman.ViewDefinition;
import app.utils.connman.ViewInfo;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.ViewSource;

/**
 * The views folder of a database.
 */
public class ViewsFolder extends ConnectionHost<ViewSource> {

    public ViewsFolder(DatabaseNode database) {
        super(database, "Views", false);
    }

    @Override
    protected void load() {
        for (ViewInfo view : getConnection().getViews(getDatabaseName())) {
            new ViewSource(view.toDefinition(), this);
        }
    }

    @Override
    protected ViewSource createItem(String name) {
        // The placeholder gets a definition with only its name set.
        ViewDefinition view = new ViewDefinition();
        view.name = name;
        return new ViewSource(view, this);
    }
}
