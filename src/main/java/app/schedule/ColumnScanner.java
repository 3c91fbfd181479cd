package app.schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;
import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingField;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingType;
import app.utils.connman.Connection3;
import t3.eldanex.gui.datamasking.datamaskinggui.actions.ColumnPath;
import t3.utils.AppInfo;
import t3.utils.BackgroundTasks;
import t3.utils.Feature;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.sqlexport.SchemaCache;
import t3.utils.sqlexport.model.SqlIdentifier;
import t3.tasks.TaskSupport;

/**
 * Helpers for data masking in jobs: whether it is available, the notices and checks around a masked
 * run, sampling a collection's fields, and the labelled rows of the masking option panels.
 */
public final class ColumnScanner {

	private ColumnScanner() {
	}

	public static boolean isEnabled() {
		return AppInfo.hasFeature(Feature.DATA_MASKING);
	}

	public static boolean isMaskingEnabled() {
		return isEnabled();
	}

	/** Before a run with masked units: the notice of the licence's document limit, once a session. */
	public static void scanColumns(Shell shell, List units) {
		if (isEnabled() && !units.isEmpty() && TaskSupport.shouldShowNotice()) TaskSupport.showNotice(shell);
	}

	public static void scan(Shell shell, List units) {
		scanColumns(shell, units);
	}

	public static void checkOperations(Shell shell, List operations) {
		scanColumns(shell, operations);
	}

	public static boolean hasMaskedColumns(DataMaskingUnit masking) {
		return masking != null && masking.getMapping() != null && masking.getMapping().getMaskedFieldCount() > 0;
	}

	public static void setCount(Label label, int maskedFields) {
		if (!label.isDisposed()) label.setText(maskedFields == 0 ? "No fields masked" : maskedFields + " masked field" + (maskedFields == 1 ? "" : "s"));
	}

	public static void showMaskedFieldCount(Label label, int maskedFields) {
		setCount(label, maskedFields);
	}

	/** Splits the masked fields: those without a rule of the type first, those with one second. */
	public static Pair<List<MaskingField>, List<MaskingField>> partition(List<MaskingField> fields, MaskingType type) {
		Map<Boolean, List<MaskingField>> parts = fields.stream()
				.collect(Collectors.partitioningBy(f -> f.getRules().stream().anyMatch(r -> r.getMaskingType() == type)));
		return new Pair<>(parts.get(false), parts.get(true));
	}

	public static boolean confirmInPlace(Shell shell) {
		return MessageDialogs.confirm(shell, "Mask in Place", "Masking in place overwrites the documents of the source collection. Continue?");
	}

	/** Warns when the target is the source itself; true when it warned. */
	public static boolean warnIfConflicting(Shell shell, ColumnPath source, ColumnPath target) {
		if (source == null || target == null || !Objects.equals(source.getConnectionUuid(), target.getConnectionUuid())
				|| !Objects.equals(source.getSchemaName(), target.getSchemaName()) || !Objects.equals(source.getTableName(), target.getTableName())) return false;
		MessageDialogs.showWarning(shell, "Invalid Target", "The target collection is the source collection. Use masking in place to overwrite the source.");
		return true;
	}

	/** Samples the fields of a collection in the background and hands them to the callback. */
	public static void scan(Object host, Connection3 connection, String database, String collection, BiConsumer<SqlIdentifier, List> callback) {
		BackgroundTasks.onComplete(BackgroundTasks.create(() -> {
			List<Document> documents = new ArrayList<>();
			SqlIdentifier schema = SchemaCache.sample(connection, database, collection, 50, null, documents);
			callback.accept(schema, documents);
			return null;
		}, "Scan " + collection), ignored -> {
		}, error -> Logger.warn(error, "Scanning " + database + "." + collection + " for " + host + " failed"));
	}

	/** A row of a label and the control the factory builds in the row. */
	public static Composite addLabeledRow(Composite parent, String label, Function<Composite, Control> factory) {
		Composite row = new Composite(parent, SWT.NONE);
		row.setLayout(LayoutBuilder.fillDefaults().columns(2).build());
		if (parent.getLayout() instanceof GridLayout) {
			row.setLayoutData(LayoutDataBuilder.create().grab(true, false).span(((GridLayout) parent.getLayout()).numColumns, 1).build());
		}
		Label text = new Label(row, SWT.NONE);
		text.setText(label);
		text.setLayoutData(LayoutDataBuilder.create().hint(WidgetUtils.scale(150), SWT.DEFAULT).build());
		Control control = factory.apply(row);
		if (control.getLayoutData() == null) control.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
		return row;
	}

	public static Composite addLabeledControl(Composite parent, String label, Function<Composite, Control> factory) {
		return addLabeledRow(parent, label, factory);
	}

	public static Composite addField(Composite parent, String label, Function<Composite, Control> factory) {
		return addLabeledRow(parent, label, factory);
	}
}
