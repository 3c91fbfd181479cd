package t3.eldanex.gui.aggregation;

import java.util.List;
import java.util.Map;

/**
 * An aggregation query as a script holds it: the collection, the stages and the options
 * (allowDiskUse, collation, hint).
 */
public class PipelineDraft {
	private String collectionName;
	private final List<Stage> stages;
	private final Map<String, Object> options;

	public PipelineDraft(String collectionName, List stages, Map options) {
		this.collectionName = collectionName;
		this.stages = stages;
		this.options = options;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	public List<Stage> getStages() {
		return stages;
	}

	public Map<String, Object> getOptions() {
		return options;
	}
}
