package t3.comparison.model;

/**
 * A list of field paths of a comparison.
 */
public class FieldFilter extends t3.compare.model.FieldFilter {

    public FieldFilter(String... fields) {
        super(fields);
    }
}
