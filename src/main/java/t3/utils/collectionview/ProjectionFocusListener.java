package t3.utils.collectionview;

/**
 * The focus handling of the query editor, for the projection editor.
 */
class ProjectionFocusListener extends QueryFocusListener {

    ProjectionFocusListener(final CollectionTabBase tab) {
        super(tab);
    }
}
