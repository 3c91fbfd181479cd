/*
 * Keeps fixed documents and saves them in the task map as a list of JSON strings, one per
 * document, then parses them back when restored. Unlike other in-memory sources, a restored one
 * therefore has its documents and is not stale.
 */
package t3.utils.export.source;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;

/**
 * Fixed documents kept with the task, such as JSON pasted as a source.
 */
public class StaticSource extends InMemorySource {

    public StaticSource(String name, List documents) {
        // Not tied to any connection, database or collection.
        super(ScriptSourceType.STATIC, name, documents, null, null, null);
    }

    StaticSource(Map map) {
        super(map);
        // Replaces the null list left by the parent constructor; the map must carry a "documents"
        // list.
        documents = new ArrayList<>();
        for (Object json : (List) map.get("documents")) {
            documents.add(Document.parse((String) json));
        }
    }

    @Override
    public Map toMap() {
        Map map = super.toMap();
        List<String> json = new ArrayList<>();
        documents.forEach(d -> json.add(d.toJson()));
        map.put("documents", json);
        return map;
    }
}
