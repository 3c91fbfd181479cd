package t3.eldanex.gui.query;

/**
 * Default menu visitor of a MenuBuilder: adds no items for any node kind.
 */
class ApplyListener extends EmptyNodeVisitor {

    ApplyListener(MenuBuilder builder) {
        super(builder);
    }
}
