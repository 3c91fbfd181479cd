package t3.eldanex.gui.index.model;

import com.mongodb.client.model.Collation;
import com.mongodb.client.model.IndexOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import t3.utils.DocumentConverter;
import t3.utils.JsonUtils;
import t3.utils.document.Document2;
import t3.utils.document.DocumentNode;
import t3.utils.document.Field2;

/**
 * The definition of one index as listIndexes gives it (key, name and options), edited by the index
 * dialog. A text index's internal _fts/_ftsx keys are shown as one "text" key per weighted field.
 */
public class IndexEditorModel {

    private static final List<String> NOT_STRUCTURAL = List.of("hidden", "background", "v", "ns");

    private Document spec = new Document("key", new Document());

    public void load(Document2 definition) {
        spec = DocumentConverter.convert(definition);
        Document key = spec.get("key", new Document());
        if (key.containsKey("_fts")) {
            Document weights = spec.get("weights", new Document());
            Document fields = new Document();
            key.forEach((name, value) -> {
                if ("_fts".equals(name)) {
                    weights.keySet().forEach(field -> fields.put(field, "text"));
                } else if (!"_ftsx".equals(name)) {
                    fields.put(name, value);
                }
            });
            key = fields;
        }
        // 1.0 and 1 are the same key direction; whole numbers are kept as ints so edits compare equal
        key.replaceAll((name, value) -> value instanceof Number && ((Number) value).doubleValue() % 1 == 0 ? ((Number) value).intValue() : value);
        spec.put("key", key);
    }

    /** The definition as a document, as the JSON dialog shows it. */
    public Document toDocument() {
        return Document.parse(spec.toJson());
    }

    public void fromDocument(Document document) {
        load(DocumentConverter.fromBson(document));
    }

    public IndexEditorModel copy() {
        IndexEditorModel copy = new IndexEditorModel();
        copy.spec = toDocument();
        return copy;
    }

    public String getName() {
        return spec.getString("name");
    }

    public void setName(String name) {
        spec.put("name", name);
    }

    public Document getKeysDocument() {
        return (Document) spec.get("key");
    }

    public List<Field2> getFields() {
        return DocumentConverter.fromBson(getKeysDocument()).getChildren();
    }

    public void setFields(Document2 fields) {
        spec.put("key", DocumentConverter.convert(fields));
    }

    public List<String> getFieldNames() {
        return new ArrayList<>(getKeysDocument().keySet());
    }

    public boolean isBackground() {
        return flag("background");
    }

    public void setBackground(boolean value) {
        setFlag("background", value);
    }

    public boolean isUnique() {
        return flag("unique");
    }

    public void setUnique(boolean value) {
        setFlag("unique", value);
    }

    public boolean isSparse() {
        return flag("sparse");
    }

    public void setSparse(boolean value) {
        setFlag("sparse", value);
    }

    public boolean isHidden() {
        return flag("hidden");
    }

    public void setHidden(boolean value) {
        setFlag("hidden", value);
    }

    public Long getExpireAfterSeconds() {
        Object value = spec.get("expireAfterSeconds");
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    public void setExpireAfterSeconds(Long seconds) {
        setOption("expireAfterSeconds", seconds);
    }

    public DocumentNode getPartialFilter() {
        return node("partialFilterExpression");
    }

    public void setPartialFilterExpression(Document2 filter) {
        setOption("partialFilterExpression", filter == null ? null : DocumentConverter.convert(filter));
    }

    public DocumentNode getCollation() {
        return node("collation");
    }

    public void setCollation(Document collation) {
        setOption("collation", collation);
    }

    public List<Field2> getWeights() {
        DocumentNode weights = node("weights");
        return weights == null ? new ArrayList<>() : weights.getChildren();
    }

    public void setWeights(List<Field2> weights) {
        Document document = new Document();
        weights.forEach(field -> document.put(field.getName(), field.getValue()));
        setOption("weights", document.isEmpty() ? null : document);
    }

    public String getDefaultLanguage() {
        return spec.getString("default_language");
    }

    public void setDefaultLanguage(String language) {
        setOption("default_language", language);
    }

    public String getLanguageOverride() {
        return spec.getString("language_override");
    }

    public void setLanguageOverride(String field) {
        setOption("language_override", field == null || field.isEmpty() ? null : field);
    }

    public Integer getTextIndexVersion() {
        Object value = spec.get("textIndexVersion");
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    /** 0 stands for the server's default version and removes the option. */
    public void setTextIndexVersion(int version) {
        setOption("textIndexVersion", version > 0 ? version : null);
    }

    public Object getOption(String name) {
        return spec.get(name);
    }

    /** Sets an option of the definition; null removes it. */
    public void setOption(String name, Object value) {
        if (value == null) {
            spec.remove(name);
        } else {
            spec.put(name, value);
        }
    }

    /** The keys as one line of JSON, e.g. { "a" : 1, "b" : -1 }. */
    public String getKeysInfo() {
        return getKeysDocument().toJson();
    }

    /** The options other than name and key, e.g. unique, sparse, TTL 3600s. */
    public String getPropertiesInfo() {
        List<String> parts = new ArrayList<>();
        spec.forEach((name, value) -> {
            if (!List.of("name", "key", "v", "ns").contains(name) && !Boolean.FALSE.equals(value)) {
                parts.add(value instanceof Boolean ? name : "expireAfterSeconds".equals(name) ? "TTL " + value + "s"
                        : name + ": " + (value instanceof Document ? ((Document) value).toJson() : value));
            }
        });
        return parts.isEmpty() ? "none" : String.join(", ", parts);
    }

    public boolean hasSameStructure(IndexEditorModel other) {
        return other != null && structure().equals(other.structure());
    }

    /** The options for createIndex. */
    public IndexOptions toIndexOptions() {
        IndexOptions options = new IndexOptions().name(getName()).background(isBackground()).unique(isUnique()).sparse(isSparse());
        if (isHidden()) options.hidden(true);
        if (getExpireAfterSeconds() != null) options.expireAfter(getExpireAfterSeconds(), TimeUnit.SECONDS);
        if (spec.get("partialFilterExpression") != null) options.partialFilterExpression((Document) spec.get("partialFilterExpression"));
        if (spec.get("weights") != null) options.weights((Document) spec.get("weights"));
        if (getDefaultLanguage() != null) options.defaultLanguage(getDefaultLanguage());
        if (getLanguageOverride() != null) options.languageOverride(getLanguageOverride());
        if (getTextIndexVersion() != null) options.textVersion(getTextIndexVersion());
        if (spec.get("2dsphereIndexVersion") instanceof Number) options.sphereVersion(((Number) spec.get("2dsphereIndexVersion")).intValue());
        if (spec.get("bits") instanceof Number) options.bits(((Number) spec.get("bits")).intValue());
        if (spec.get("min") instanceof Number) options.min(((Number) spec.get("min")).doubleValue());
        if (spec.get("max") instanceof Number) options.max(((Number) spec.get("max")).doubleValue());
        if (spec.get("collation") != null) {
            try {
                options.collation(JsonUtils.parseCollation(spec.get("collation")));
            } catch (Exception e) {
                Logger.warn(e, "Ignoring invalid index collation");
            }
        }
        return options;
    }

    private Document structure() {
        Document document = toDocument();
        NOT_STRUCTURAL.forEach(document::remove);
        return document;
    }

    private boolean flag(String name) {
        return Boolean.TRUE.equals(spec.get(name));
    }

    private void setFlag(String name, boolean value) {
        setOption(name, value ? Boolean.TRUE : null);
    }

    private DocumentNode node(String name) {
        Object value = spec.get(name);
        return value instanceof Map ? DocumentConverter.fromBson(new Document((Map<String, Object>) value)) : null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IndexEditorModel && toDocument().equals(((IndexEditorModel) other).toDocument());
    }

    @Override
    public int hashCode() {
        return spec.toJson().hashCode();
    }
}
