/*
 * Lists aggregation stage operators, each with the server version it needs, a one-line description
 * and a starting specification. The stage tab fills its operator list from getCompatibleOperators.
 * When the operator changes, the tab writes the new operator's template through
 * getTemplateDescription. fromOperatorName maps a stored name back to a constant, which also gives
 * the description shown for a stage.
 */
package t3.eldanex.gui.aggregation;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.Document;

import app.utils.connman.ServerVersion;

/**
 * The pipeline stage operators, each with the server version that brought it, a description and
 * the template a new stage starts with. "COLL" in a template stands for the collection's name.
 */
public enum StageOperator {
	/**
	 * The two numbers are the major and minor server version from which the operator is offered,
	 * e.g. 3, 4 for $addFields. Multi-line templates indent with four spaces, matching the indent
	 * Stage.toText adds.
	 */
	ADD_FIELDS("$addFields", 3, 4, "Adds new fields to documents", "{\n    newField: \"$field\"\n}"),
	BUCKET("$bucket", 3, 4, "Groups documents into buckets by boundaries", "{\n    groupBy: \"$field\",\n    boundaries: [0, 100],\n    default: \"other\"\n}"),
	BUCKET_AUTO("$bucketAuto", 3, 4, "Groups documents into a number of evenly filled buckets", "{\n    groupBy: \"$field\",\n    buckets: 5\n}"),
	COLL_STATS("$collStats", 3, 4, "Returns statistics of the collection", "{\n    count: {}\n}"),
	/**
	 * Some templates are a bare value rather than a document, such as the quoted field name for
	 * $count; stage text writes them after the operator name unchanged.
	 */
	COUNT("$count", 3, 4, "Counts the documents, in a field of the given name", "\"count\""),
	DENSIFY("$densify", 5, 1, "Adds documents to fill gaps in a sequence of values", "{\n    field: \"field\",\n    range: { step: 1, bounds: \"full\" }\n}"),
	FACET("$facet", 3, 4, "Runs several sub-pipelines on the same input", "{\n    facetName: [ { $match: {} } ]\n}"),
	FILL("$fill", 5, 3, "Fills missing or null field values", "{\n    output: { field: { value: 0 } }\n}"),
	GEO_NEAR("$geoNear", 2, 4, "Orders documents by distance from a point; must be the first stage", "{\n    near: { type: \"Point\", coordinates: [0, 0] },\n    distanceField: \"distance\",\n    spherical: true\n}"),
	GRAPH_LOOKUP("$graphLookup", 3, 4, "Searches a collection recursively", "{\n    from: \"COLL\",\n    startWith: \"$field\",\n    connectFromField: \"field\",\n    connectToField: \"field\",\n    as: \"hierarchy\"\n}"),
	GROUP("$group", 2, 2, "Groups documents by an expression and computes values per group", "{\n    _id: null,\n    count: { $sum: 1 }\n}"),
	INDEX_STATS("$indexStats", 3, 2, "Returns usage statistics of the collection's indexes", "{\n}"),
	LIMIT("$limit", 2, 2, "Passes on only the first n documents", "100"),
	LOOKUP("$lookup", 3, 2, "Joins documents of another collection", "{\n    from: \"COLL\",\n    localField: \"field\",\n    foreignField: \"field\",\n    as: \"joined\"\n}"),
	MATCH("$match", 2, 2, "Passes on only the documents that match the query", "{\n    \n}"),
	MERGE("$merge", 4, 2, "Writes the documents into a collection, merging them with its content; must be the last stage", "{\n    into: \"COLL_merged\"\n}"),
	/**
	 * COLL inside a longer string is replaced too, so a collection named orders gets "orders_out".
	 */
	OUT("$out", 2, 6, "Writes the documents into a collection, replacing it; must be the last stage", "\"COLL_out\""),
	PROJECT("$project", 2, 2, "Passes on documents with the given fields only, or with new fields", "{\n    _id: 1\n}"),
	REDACT("$redact", 2, 6, "Restricts the content of documents by the information they store", "{\n    $cond: { if: true, then: \"$$DESCEND\", else: \"$$PRUNE\" }\n}"),
	REPLACE_ROOT("$replaceRoot", 3, 4, "Replaces each document with an embedded document", "{\n    newRoot: \"$field\"\n}"),
	REPLACE_WITH("$replaceWith", 4, 2, "Replaces each document with the given document", "\"$field\""),
	SAMPLE("$sample", 3, 2, "Picks the given number of documents at random", "{\n    size: 100\n}"),
	SET("$set", 4, 2, "Adds new fields to documents", "{\n    newField: \"$field\"\n}"),
	SET_WINDOW_FIELDS("$setWindowFields", 5, 0, "Computes values over a window of documents", "{\n    sortBy: { _id: 1 },\n    output: { total: { $sum: 1, window: { documents: [\"unbounded\", \"current\"] } } }\n}"),
	SKIP("$skip", 2, 2, "Skips the first n documents", "0"),
	SORT("$sort", 2, 2, "Sorts the documents", "{\n    _id: 1\n}"),
	SORT_BY_COUNT("$sortByCount", 3, 4, "Groups documents by an expression and sorts the groups by size", "\"$field\""),
	UNION_WITH("$unionWith", 4, 4, "Adds the documents of another collection", "{\n    coll: \"COLL\",\n    pipeline: []\n}"),
	UNSET("$unset", 4, 2, "Removes fields from documents", "\"field\""),
	UNWIND("$unwind", 2, 2, "Passes on one document per element of an array field", "{\n    path: \"$field\",\n    preserveNullAndEmptyArrays: false\n}");

	private final String operatorName;
	/**
	 * Built once from the constructor's major and minor numbers and passed to the server version's
	 * supports check when filtering.
	 */
	private final ServerVersion since;
	private final String description;
	private final String template;

	StageOperator(String operatorName, int major, int minor, String description, String template) {
		this.operatorName = operatorName;
		this.since = ServerVersion.of(major, minor);
		this.description = description;
		this.template = template;
	}

	public String getOperatorName() {
		return operatorName;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		// Returns the operator name, so a constant prints as e.g. $match wherever it is turned
		// into text.
		return operatorName;
	}

	/** The operators the server supports; all of them when the version is not known. */
	public static List<StageOperator> getCompatibleOperators(ServerVersion version, String database, String collection) {
		List<StageOperator> operators = new ArrayList<>();
		for (StageOperator operator : values()) {
			// A null version, as when there is no connection, keeps every operator. The result
			// keeps the declaration order of the constants.
			if (version == null || version.supports(operator.since)) {
				operators.add(operator);
			}
		}
		return operators;
	}

	public static StageOperator fromOperatorName(String name) {
		for (StageOperator operator : values()) {
			// The match is exact and case-sensitive, including the leading $. An unknown or null
			// name yields null, which Stage.getDescription and StageTab treat as an unknown
			// operator.
			if (operator.operatorName.equals(name)) {
				return operator;
			}
		}
		return null;
	}

	/** The template of a new stage with this operator, for the given collection. */
	public String getTemplateDescription(ServerVersion version, String database, String collection) {
		// Every COLL is replaced; with no collection the word collection is used, e.g. $lookup
		// then gets from: "collection".
		return template.replace("COLL", collection == null ? "collection" : collection);
	}

	/** Whether the specification is still this operator's template, whatever the collection. */
	public boolean isTemplateDescription(String spec) {
		// Pattern.quote wraps the template in \Q...\E. Replacing COLL with \E[^"]*\Q ends the
		// literal, allows any run of non-quote characters, and resumes it. So the $out template
		// matches "orders_out" or "_out", while any other edit fails. The spec is trimmed first,
		// and null never counts as a template.
		return spec != null && spec.trim().matches(Pattern.quote(template).replace("COLL", "\\E[^\"]*\\Q"));
	}

	/** True when the last stage writes to a collection ($out or $merge), so the run returns no documents. */
	public static boolean isLastStageOutAndAtlasSpecific(List<Document> pipeline) {
		// An empty pipeline has no last stage, so it is reported as not writing.
		if (pipeline.isEmpty()) {
			return false;
		}
		// Each stage document is keyed by its operator name, so the check is a key lookup on the
		// final document.
		Document last = pipeline.get(pipeline.size() - 1);
		return last.containsKey(OUT.operatorName) || last.containsKey(MERGE.operatorName);
	}
}
