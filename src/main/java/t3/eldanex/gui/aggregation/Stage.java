package t3.eldanex.gui.aggregation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import t3.utils.TextUtils2;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

/**
 * One stage of an aggregation pipeline: its operator, its specification text and whether it is
 * included in the pipeline. The position is 1-based.
 */
public class Stage implements CopyOperation {

	public int position;
	private String operatorName;
	private String specText;
	private boolean template;
	private boolean enabled;
	private final boolean readOnly;
	private boolean autoCreated;
	private boolean expanded;

	private Stage(int position, String operatorName, String specText, boolean template, boolean enabled, boolean readOnly) {
		this.position = position;
		this.operatorName = operatorName;
		this.specText = specText;
		this.template = template;
		this.enabled = enabled;
		this.readOnly = readOnly;
	}

	public static Stage create(int position, String operatorName, String specText, boolean template, boolean enabled, boolean readOnly) {
		return new Stage(position, operatorName, specText, template, enabled, readOnly);
	}

	Stage(StageState state, ParamMap params) {
		this(0, (String) state.get("operator"), (String) state.get("spec"), Boolean.TRUE.equals(state.get("template")),
				!Boolean.FALSE.equals(state.get("enabled")), Boolean.TRUE.equals(state.get("readOnly")));
		expanded = Boolean.TRUE.equals(state.get("expanded"));
		autoCreated = Boolean.TRUE.equals(state.get("autoCreated"));
	}

	/** The 0-based index of a 1-based position. */
	public static int normalizeIndex(int position) {
		return position - 1;
	}

	public int getPosition() {
		return position;
	}

	public int getIndex() {
		return position - 1;
	}

	public int getPositionIndex() {
		return getIndex();
	}

	public String getOperatorName() {
		return operatorName;
	}

	/** The label of the stage in the stage list, e.g. "2: $group". */
	public String getName() {
		return position + ": " + operatorName;
	}

	/** A new operator; a spec that is still the old operator's template becomes the new one's. */
	public void setOperatorName(String operatorName, String template) {
		this.operatorName = operatorName;
		if (this.template || specText == null || specText.isBlank()) {
			specText = template;
			this.template = true;
		}
	}

	public String getSpecText() {
		return specText;
	}

	public void setSpecText(String specText) {
		this.specText = specText;
		template = false;
	}

	/** What the operator does; full adds the specification. */
	public String getDescription(boolean full) {
		StageOperator operator = StageOperator.fromOperatorName(operatorName);
		String description = operator == null ? "Unknown stage operator" : operator.getDescription();
		return full ? description + "\n\n" + specText : description;
	}

	/** The specification on one line, shortened. */
	public String getHint() {
		return TextUtils2.abbreviate(specText.replaceAll("\\s+", " ").trim(), 100);
	}

	public List<StageInput> getChildren() {
		List<StageInput> lines = new ArrayList<>();
		for (String line : specText.split("\\R")) {
			lines.add(new StageInput(this, line, specText));
		}
		return lines;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isTemplate() {
		return template;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isLocked() {
		return readOnly;
	}

	/** Marks a stage added with the default template rather than by the user's content. */
	public void setAutoCreated(boolean autoCreated) {
		this.autoCreated = autoCreated;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	@Override
	public PropertyBag getState() {
		StageState state = new StageState();
		state.put("operator", operatorName);
		state.put("spec", specText);
		state.put("template", template);
		state.put("enabled", enabled);
		state.put("readOnly", readOnly);
		state.put("expanded", expanded);
		state.put("autoCreated", autoCreated);
		return state;
	}

	/** The stored form of this stage, kept in the state of the editor that holds it. */
	public Map toState(PropertyBag owner) {
		return getState().toMap();
	}

	/**
	 * The stage as script text, e.g. "{\n    $match: {...}\n}". An excluded stage is written as
	 * comment lines. withHeader puts a "// Stage N" line first.
	 */
	public String toText(boolean withHeader) {
		StringBuilder text = new StringBuilder();
		if (withHeader) {
			text.append("// Stage ").append(position).append(enabled ? "" : " - excluded").append('\n');
		}
		String body = "{\n    " + operatorName + ": " + specText.replace("\n", "\n    ") + "\n}";
		text.append(enabled ? body : "// " + body.replace("\n", "\n// "));
		return text.toString();
	}

	/** The saved state of a stage. */
	static class StageState extends PropertyBag {
		StageState() {
		}

		StageState(Map map) {
			super(map);
		}

		@Override
		public int getVersion() {
			return 1;
		}

		@Override
		public String getType() {
			return "Stage";
		}

		@Override
		public CopyOperation createComponent(ParamMap params) {
			return new Stage(this, params);
		}
	}
}
