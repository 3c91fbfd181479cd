package t3.utils.export;

import java.util.List;

/**
 * Takes the documents a view shows, e.g. to write them to a file.
 */
@FunctionalInterface
public interface Exporter {

    void export(List documents);
}
