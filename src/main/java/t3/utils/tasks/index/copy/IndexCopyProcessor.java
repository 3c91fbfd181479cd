package t3.utils.tasks.index.copy;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.bson.Document;

import t3.utils.opentree.IndexTargetNode;
import t3.utils.opentree.SourceCollectionNode;

/**
 * Checks which copied indexes can be created on the target collection.
 */
public class IndexCopyProcessor {

    /** False (after a warning) when two copied indexes share a name. */
    public boolean validateSources(List<SourceCollectionNode> sources, List<String> targetIndexes, Consumer<String> warn) {
        Set<String> names = new HashSet<>();
        for (SourceCollectionNode source : sources) {
            if (!names.add(source.getIndexName())) {
                warn.accept("Two of the copied indexes are named \"" + source.getIndexName() + "\".");
                return false;
            }
        }
        return true;
    }

    /** False (after a warning) for the _id index and for names the target already has. */
    public boolean isApplicable(Document index, IndexTargetNode target, Consumer<String> warn) {
        String name = index.getString("name");
        if ("_id_".equals(name) || target.getIndexNodes().contains(name)) {
            warn.accept("The index \"" + name + "\" already exists in " + target.getCollectionName() + ".");
            return false;
        }
        return true;
    }
}
