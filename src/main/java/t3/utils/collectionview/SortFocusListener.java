package t3.utils.collectionview;

/**
 * The focus handling of the query editor, for the sort editor.
 */
class SortFocusListener extends QueryFocusListener {

    SortFocusListener(final CollectionTabBase tab) {
        super(tab);
    }
}
