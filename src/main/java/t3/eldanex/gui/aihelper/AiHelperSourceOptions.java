/*
 * Exposes the panel's current sources and connection through ExportDescribable, reading the
 * panel's fields at each call so that the source picker reflects live state.
 */
package t3.eldanex.gui.aihelper;

import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.export.ExportDescribable;
import t3.utils.export.query.ExportQueryTarget;

class AiHelperSourceOptions implements ExportDescribable {
	final AiHelperPanel panel;

	AiHelperSourceOptions(AiHelperPanel panel2) {
		panel = panel2;
	}

	@Override
	public String getTitle() {
		return "AI Helper Sources";
	}

	@Override
	public String getDatabaseName() {
		return panel.database != null ? panel.database.getConfig().getName() : null;
	}

	@Override
	public String getSourceName() {
		return panel.sources.isEmpty() ? null : panel.sources.get(0).getSourceName();
	}

	@Override
	public String getSourceNames() {
		// Joins each source's own names with ", "; after the first entry is written, first is set
		// so later entries get a separator, e.g. sources A and B give "A, B".
		if (panel.sources.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		boolean first = false;
		for (ExportQueryTarget source : panel.sources) {
			if (first) {
				sb.append(", ");
			}
			first = true;
			sb.append(source.getSourceNames());
		}
		return sb.toString();
	}

	@Override
	public String getEmptyMessage() {
		return panel.database == null ? "Select source collections" : null;
	}

	@Override
	public boolean isReadOnly() {
		// True only when the read-only-lock feature is available and the connection's config is
		// marked read-only; false when there is no connection.
		return panel.database != null ? AppInfo.hasFeature(Feature.READ_ONLY_LOCK) && panel.database.getConfig().isReadOnly() : false;
	}
}
