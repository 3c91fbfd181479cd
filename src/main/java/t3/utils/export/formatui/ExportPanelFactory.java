/*
 * Builds the export panel subclass that matches the options' format and passes every callback
 * through unchanged, so callers have one entry point for all formats. Each case casts the options
 * to that format's own options type, so getFormat must agree with the options' concrete class or a
 * ClassCastException is thrown. A format with no case gets a null return, which callers must
 * check.
 */
package t3.utils.export.formatui;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Composite;

import t3.utils.export.options.CollectionOptions;
import t3.utils.export.options.CsvOptions;
import t3.utils.export.options.ExportOptions;
import t3.utils.export.options.JsonOptions;
import t3.utils.export.options.MongoDumpOptions;
import t3.utils.export.options.SqlOptions;

/**
 * Factory for creating export panels
 */
public class ExportPanelFactory {
	/**
	 * Creates export panel for given options, or null for an unknown format
	 */
	public static ExportFormatPanel create(
			final Composite parent, 
			final ExportOptions options,
			final Runnable onChanged,
			final Runnable onUpdate,
			final Function sortHandler,
			final Supplier sourceSupplier,
			final Supplier settingsSupplier,
			final Consumer resultConsumer) {
		
		// Dispatch goes by the format value, not by the runtime class of options.
		switch (options.getFormat()) {
		case JSON:
			return new JsonExportPanel(
					parent, 
					(JsonOptions) options, 
					onChanged, 
					onUpdate, 
					sortHandler,
					sourceSupplier, 
					settingsSupplier, 
					resultConsumer);		
		case CSV:
			return new CsvExportPanel(
					parent, 
					(CsvOptions) options, 
					onChanged, 
					onUpdate, 
					sortHandler,
					sourceSupplier, 
					settingsSupplier, 
					resultConsumer);
		case MONGODUMP:
			return new MongoDumpExportPanel(
					parent, 
					(MongoDumpOptions) options, 
					onChanged, 
					onUpdate, 
					sortHandler,
					sourceSupplier, 
					settingsSupplier, 
					resultConsumer);
		case COLLECTION:
			return new CollectionExportPanel(
					parent, 
					(CollectionOptions) options, 
					onChanged, 
					onUpdate, 
					sortHandler,
					sourceSupplier, 
					settingsSupplier, 
					resultConsumer);
		case SQL:
			return new SqlExportPanel(
					parent, 
					(SqlOptions) options, 
					onChanged, 
					onUpdate, 
					sortHandler,
					sourceSupplier, 
					settingsSupplier, 
					resultConsumer);
		default:
			break;
		}

		// Reached only through the default branch, because every case returns.
		return null;
	}
}
