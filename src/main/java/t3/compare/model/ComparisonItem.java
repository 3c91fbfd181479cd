/*
 * Holds the two AnalysisService sides and the matching options, and runs the comparison itself.
 * compare reads every target document into a map keyed by the JSON text of its key. It then walks
 * the source documents, removes each one's match from the map and classes the pair with diff;
 * whatever is left in the map becomes target-only. diff lists the differing field paths with
 * collect, then picks the status from them, the field-order option and the field filters. toMap
 * and fromMap save and restore the settings.
 */
package t3.compare.model;

import com.mongodb.client.MongoClient;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bson.Document;

import t3.compare.ui.DiffStatus;

/**
 * A comparison of two collections (left is the source, right the target). Documents are matched
 * by their key fields, _id when none are given. Only the fields in scope and not excluded are
 * compared; a document that differs only elsewhere has the status MATCH_FIELDS.
 */
public class ComparisonItem {
    private final AnalysisService left;
    private final AnalysisService right;
    private final boolean ignoreFieldOrder;
    private final FieldFilter keyFields;
    private final FieldScope scope;
    private final FieldFilter includedFields;
    private final FieldFilter excludedFields;

    public ComparisonItem(AnalysisService left, AnalysisService right, boolean ignoreFieldOrder, FieldFilter keyFields, FieldScope scope,
            FieldFilter includedFields, FieldFilter excludedFields) {
        this.left = left;
        this.right = right;
        this.ignoreFieldOrder = ignoreFieldOrder;
        this.keyFields = keyFields;
        this.scope = scope;
        this.includedFields = includedFields;
        this.excludedFields = excludedFields;
    }

    public AnalysisService getLeft() {
        return left;
    }

    public AnalysisService getRight() {
        return right;
    }

    /** The key of a document: _id, or a document of the key fields' values. */
    public Object keyOf(Document document) {
        if (keyFields.isEmpty()) {
            return document.get("_id");
        }
        Document key = new Document();
        for (String field : keyFields.getFields()) {
            // A dotted key path is split so that getEmbedded walks nested documents: "a.b" reads
            // the b field inside a.
            key.put(field, document.getEmbedded(List.of(field.split("\\.")), Object.class));
        }
        return key;
    }

    /** The filter that finds the document of the same key. */
    public Document keyFilter(Document document) {
        // Without key fields this matches by _id; with key fields, the key document itself serves
        // as the query filter.
        return keyFields.isEmpty() ? new Document("_id", document.get("_id")) : (Document) keyOf(document);
    }

    private String keyText(Document document) {
        // Wrapping the key and serialising it gives a string that works as a map key for any key
        // type; the key fields are always put in the same order, so equal keys on both sides give
        // equal text.
        return new Document("k", keyOf(document)).toJson();
    }

    /**
     * Compares the selected documents of both sides. Every document is counted in the details;
     * only the first maxConflicts documents that are not equal are kept.
     */
    public ComparisonResult compare(MongoClient source, MongoClient target, int maxConflicts) {
        // Insertion order is kept, so leftover target-only rows follow the target's read order; a
        // later target document with the same key text replaces the earlier one.
        Map<String, Document> targets = new LinkedHashMap<>();
        for (Document document : right.find(target)) {
            targets.put(keyText(document), document);
        }
        List<DocumentDiff> conflicts = new ArrayList<>();
        Map<DiffStatus, Long> details = new EnumMap<>(DiffStatus.class);
        for (Document document : left.find(source)) {
            // remove takes the match out so it is not reported again as target-only; a second
            // source document with the same key finds nothing and becomes SOURCE_ONLY.
            add(diff(document, targets.remove(keyText(document))), conflicts, details, maxConflicts);
        }
        for (Document document : targets.values()) {
            add(new DocumentDiff(keyOf(document), DiffStatus.TARGET_ONLY, null, document, List.of()), conflicts, details, maxConflicts);
        }
        return new ComparisonResult(conflicts, details);
    }

    private static void add(DocumentDiff diff, List<DocumentDiff> conflicts, Map<DiffStatus, Long> details, int max) {
        // Every document is counted, equal ones included, even after the conflict list is full;
        // with a max of 0 only the counts are kept.
        details.merge(diff.getStatus(), 1L, Long::sum);
        if (diff.getStatus() != DiffStatus.NO_DIFF && conflicts.size() < max) {
            conflicts.add(diff);
        }
    }

    /** Compares a source document with its target document, which may be null. */
    public DocumentDiff diff(Document source, Document target) {
        if (target == null) {
            return new DocumentDiff(keyOf(source), DiffStatus.SOURCE_ONLY, source, null, List.of());
        }
        List<String> fields = new ArrayList<>();
        collect("", source, target, fields);
        if (fields.isEmpty()) {
            // With no differing values, the serialised texts can differ only by field order: {a:
            // 1, b: 2} against {b: 2, a: 1} is DIFFERING with "(field order)" unless order is
            // ignored; toJson covers nested documents too.
            boolean sameOrder = ignoreFieldOrder || source.toJson().equals(target.toJson());
            return new DocumentDiff(keyOf(source), sameOrder ? DiffStatus.NO_DIFF : DiffStatus.DIFFERING, source, target,
                    sameOrder ? fields : List.of("(field order)"));
        }
        // A difference counts only if at least one path is neither excluded nor out of scope; with
        // meta excluded and only meta.ts differing, the status is MATCH_FIELDS.
        boolean compared = fields.stream().anyMatch(path -> !excludedFields.covers(path) && (scope == FieldScope.ALL_FIELDS || includedFields.covers(path)));
        return new DocumentDiff(keyOf(source), compared ? DiffStatus.DIFFERING : DiffStatus.MATCH_FIELDS, source, target, fields);
    }

    private static void collect(String prefix, Map<String, Object> a, Map<String, Object> b, List<String> fields) {
        // Names from a come first, in their own order, followed by any names found only in b.
        Set<String> names = new LinkedHashSet<>(a.keySet());
        names.addAll(b.keySet());
        for (String name : names) {
            Object va = a.get(name);
            Object vb = b.get(name);
            // Two nested documents are compared field by field under a dotted prefix; any other
            // value, arrays included, is compared whole.
            if (va instanceof Map && vb instanceof Map) {
                collect(prefix + name + ".", (Map<String, Object>) va, (Map<String, Object>) vb, fields);
            } else if (!Objects.equals(va, vb) || a.containsKey(name) != b.containsKey(name)) {
                fields.add(prefix + name);
            }
        }
    }

    public Map toMap() {
        Map map = new HashMap();
        map.put("left", left.toMap());
        map.put("right", right.toMap());
        map.put("ignoreFieldOrder", ignoreFieldOrder);
        map.put("keyFields", keyFields.getFields());
        map.put("scope", scope.name());
        map.put("includedFields", includedFields.getFields());
        map.put("excludedFields", excludedFields.getFields());
        return map;
    }

    public static ComparisonItem fromMap(Map map) {
        // A missing ignoreFieldOrder reads as false; the three field entries must be lists of
        // strings, as toMap writes them.
        return new ComparisonItem(AnalysisService.fromMap((Map) map.get("left")), AnalysisService.fromMap((Map) map.get("right")),
                Boolean.TRUE.equals(map.get("ignoreFieldOrder")), filter(map.get("keyFields")), FieldScope.valueOf((String) map.get("scope")),
                filter(map.get("includedFields")), filter(map.get("excludedFields")));
    }

    private static FieldFilter filter(Object fields) {
        return new FieldFilter(((List<String>) fields).toArray(new String[0]));
    }
}
