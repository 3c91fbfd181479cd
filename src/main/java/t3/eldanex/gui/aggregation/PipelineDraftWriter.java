/*
 * Builds the script text of a draft in one pass. The text starts with getCollection on the escaped
 * collection name, followed by each stage's text indented inside the pipeline array. When there
 * are options, an Options object follows the array, and the text ends with ");".
 */
package t3.eldanex.gui.aggregation;

import java.util.List;
import java.util.Map;

import org.bson.Document;

import t3.utils.ScriptStrings;

/**
 * Writes an aggregation query as a mongo shell script, the form that files, bookmarks, history and
 * the clipboard hold and that PipelineDraftParser reads back.
 */
final class PipelineDraftWriter {

	private PipelineDraftWriter() {
	}

	static String toText(PipelineDraft draft) {
		StringBuilder text = new StringBuilder("db.getCollection(\"").append(ScriptStrings.escapeQuotes(draft.getCollectionName()))
				.append("\").aggregate(\n    [\n");
		List<Stage> stages = draft.getStages();
		for (int i = 0; i < stages.size(); i++) {
			Stage stage = stages.get(i);
			// Multi-line stage text is indented by putting eight spaces after each of its
			// newlines.
			text.append("        ").append(stage.toText(true).replace("\n", "\n        "));
			// A comma follows a stage only when the stage is enabled and is not the last one.
			text.append(stage.isEnabled() && i < stages.size() - 1 ? ",\n" : "\n");
		}
		text.append("    ]");
		if (!draft.getOptions().isEmpty()) {
			text.append(",\n    // Options\n    {\n");
			int n = 0;
			for (Map.Entry<String, Object> option : draft.getOptions().entrySet()) {
				// The string "true" is turned into a boolean, so such an option is written
				// unquoted as true.
				Object value = "true".equals(option.getValue()) ? Boolean.TRUE : option.getValue();
				// Each value is serialised by wrapping it in a one-field Document and cutting the
				// JSON between the first colon and the last brace. Example: {"v": {"x": 1}} gives
				// {"x": 1}.
				String json = new Document("v", value).toJson();
				// Incrementing n before the comparison puts a comma after every option except the
				// last.
				text.append("        ").append(option.getKey()).append(": ").append(json.substring(json.indexOf(':') + 1, json.lastIndexOf('}')).trim()).append(
						++n < draft.getOptions().size() ? ",\n" : "\n");
			}
			text.append("    }");
		}
		return text.append("\n);\n").toString();
	}
}
