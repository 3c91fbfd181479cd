package t3.compare.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of field paths, e.g. "address.city"; a path covers the fields below it too.
 */
public class FieldFilter {
    private final List<String> fields = new ArrayList<>();

    public FieldFilter(String... fields) {
        this.fields.addAll(List.of(fields));
    }

    public List<String> getFields() {
        return fields;
    }

    public boolean isEmpty() {
        return fields.isEmpty();
    }

    public boolean covers(String path) {
        return fields.stream().anyMatch(field -> path.equals(field) || path.startsWith(field + "."));
    }
}
