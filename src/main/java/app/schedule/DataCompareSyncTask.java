/*
 * Saved task that pairs source and target connection units with comparisons to run between them,
 * and stores that set in a versioned map. Before running or scheduling, it asks for confirmation,
 * with its own memory warning when there are more than 20 comparison pairs. To execute, it opens a
 * progress task and prepares a connection config for each source and target id, preparing each id
 * once. It stops if any preparation returns null. Otherwise it gets live connections from the
 * connection cache and passes both lists and the comparisons to a callback from the main window.
 */
package app.schedule;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.TabManager;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import t3.compare.engine.ComparisonHandler;
import t3.compare.engine.ComparisonResult;
import t3.schedule.model.ItemType;
import t3.schedule.support.JobAction;
import t3.schedule.support.UnitCountCheck;
import t3.utils.AppInfo;
import t3.utils.export.units.ComparisonSet;
import t3.utils.state.PropertyBag;
import t3.utils.tasks.ProgressTask;
import t3.utils.tasks.TaskOption;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconName;
import t3.utils.status.errors.MessageException;

/**
 * Fully compare and sync items between two collections.
 */
public final class DataCompareSyncTask extends SavedItem {
	private final static int FORMAT_VERSION = 1;
	private static final String TYPE_NAME = "DCSTask";

	private final ComparisonSet comparisonSet;

	public DataCompareSyncTask(String name, ComparisonSet comparisonSet) {
		super(name);
		this.comparisonSet = comparisonSet;
	}

	/**
	 * Rebuilds a task from the map that toMap writes. "VERSION" must hold an Integer equal to
	 * FORMAT_VERSION; any other version throws IllegalArgumentException before comparisonSet is
	 * set.
	 */
	protected DataCompareSyncTask(Map data) {
		super(data);

		int version = (Integer) data.get("VERSION");
		if (version == FORMAT_VERSION) {
			this.comparisonSet = ComparisonSet.fromMap(
					"DCSUnit",
					(Map) data.get("comparisonSet"));
		} else {
			throw new IllegalArgumentException(
					"Version " + version + " is not supported.");
		}
	}


	@Override
	public ItemType getCategory() {
		return ItemType.DCS;
	}

	@Override
	public IconName getGuiType() {
		return IconName.DCS;
	}

	public ComparisonSet getSettings() {
		return comparisonSet;
	}

	public ComparisonResult getComparisons() {
		return comparisonSet.getComparisons();
	}

	/**
	 * Collects source ids, then target ids, skipping a side whose list is null. An id on both
	 * sides appears twice in the result.
	 */
	@Override
	public List getUnitIds() {
		List units = new ArrayList<>();
		if (comparisonSet.getSourceIds() != null) units.addAll(comparisonSet.getSourceIds());
		if (comparisonSet.getTargetIds() != null) units.addAll(comparisonSet.getTargetIds());
		return units;
	}

	@Override
	public void addToQueue(t3.utils.ao.tabs.TabManager dockArea) {
		// The tab opens only when canOpen allows it. The tab is opened through the TabManager
		// singleton, with the given dock area passed in.
		if (canOpen()) {
			TabManager.getInstance().openDcs(dockArea, this);
		}
    }

	@Override
	public boolean confirmExecution(Shell shell) {
		// Uses the number of comparison pairs, not the number of units. For example, 21 pairs
		// opens the memory warning, while 20 pairs goes to UnitCountCheck.
		int numComparisons = comparisonSet.getComparisons().getPairs().size();
		if(numComparisons > 20) {
			int btn = MessageDialogs.openNotice(shell, "High number of comparisons",
					"You're about to compare "+ numComparisons +" collection pairs at once. " +
							"That many comparisons could cause " + AppInfo.getName() + " " +
							"to run out of memory if the collections are very large and/or " +
							"your computer has a limited amount of RAM.\n\nDo you want to proceed anyway?",
					MessageDialog.QUESTION,
					"ComparisonTab_many_comparisons_at_once_warning",
					new String[]{"Yes, run comparisons", IDialogConstants.CANCEL_LABEL}, 0,1);
			// Only the first button, "Yes, run comparisons", confirms; cancel returns false.
			return btn == 0;
		} else {
			return UnitCountCheck.confirm(shell, comparisonSet.getComparisons().getPairs().size(), JobAction.JOB_EXECUTION);
		}
	}

	@Override
	public boolean confirmScheduling(Shell shell) {
		// Same threshold as confirmExecution, but the dialog uses scheduling wording and its own
		// dialog key. The fallback passes JOB_SCHEDULING.
		int numComparisons = comparisonSet.getComparisons().getPairs().size();
		if(numComparisons > 20) {
			int btn = MessageDialogs.openNotice(shell, "High number of comparisons",
			"When executed, this task will compare "+ numComparisons +" collection pairs at once. " +
					"That many comparisons could cause " + AppInfo.getName() + " " +
					"to run out of memory if the collections are very large and/or " +
					"your computer has a limited amount of RAM.\n\nDo you want to proceed anyway?",
			MessageDialog.QUESTION,
			"dcs_job_scheduling_many_units",
			new String[]{"Yes, schedule comparisons", IDialogConstants.CANCEL_LABEL}, 0,1);
			return btn == 0;
		} else {
			return UnitCountCheck.confirm(shell, comparisonSet.getComparisons().getPairs().size(), JobAction.JOB_SCHEDULING);
		}
	}

	@Override
	public void executeNow(boolean execRemotely) {
		AppWindow gui = AppWindow.getInstance();
		executeComparisons(gui.getTabs(), execRemotely);
	}

	public void executeComparisons(t3.utils.ao.tabs.TabManager dockArea, boolean execRemotely) {
		// Returns before any dialog, progress task or connection work when canExecute is false.
		if (!canExecute()) return;

		ComparisonHandler callback = AppWindow.getInstance().createCallback();

		Shell shell = AppWindow.getInstance().getShell();

		// The current time in the system zone, formatted without an offset, goes into each
		// progress title prefix after the task name and "@".
		ZonedDateTime date = ZonedDateTime.ofInstant(Instant.now(), ZoneId.systemDefault());
		AppWindow.getInstance().getNavigator().refreshViews();


		ProgressTask progressTask = AppWindow.getInstance().getTaskRunner().newTaskGroup()
				.title("Data Compare & Sync")
				.withOptions(TaskOption.PROGRESS_AS_NUM_OF_FINISHED_CHILDREN)
				.titlePrefix(getName() + "@" + date.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + " ")
				.start();

		// This map is shared by the source and target loops, so an id on both sides is prepared
		// once. For example, sources [A,B] and targets [B,C] call prepareConnection for A, B and
		// C, and B is reused for the targets.
		final Map<UUID, ConnectionConfig> authenticated = new HashMap<>();

		List<ConnectionConfig> sourceConfigs = new ArrayList<>();
		for (UUID sUnitId : comparisonSet.getSourceIds()) {

			if (authenticated.containsKey(sUnitId)) {
				sourceConfigs.add(authenticated.get(sUnitId));
				continue;
			}

			ConnectionConfig configToAuth = ConnectionManager.getInstance().resolveConnection(sUnitId);
			ConnectionConfig authenticatedCC = ConnectionManager.getInstance().prepareConnection(configToAuth, shell, execRemotely);


			// A null config fails the progress task and ends the run. No connections have been
			// opened yet, and configs already prepared are not used.
			if (authenticatedCC == null) {
				progressTask.fail("Failed to execute comparison", new MessageException("Authentication failed"));
				return;
			}

			authenticated.put(sUnitId, authenticatedCC);
			sourceConfigs.add(authenticatedCC);
		}

		List<ConnectionConfig> targetConfigs = new ArrayList<>();
		for (UUID tUnitId : comparisonSet.getTargetIds()) {

			if (authenticated.containsKey(tUnitId)) {
				targetConfigs.add(authenticated.get(tUnitId));
				continue;
			}

			ConnectionConfig configToAuth = ConnectionManager.getInstance().resolveConnection(tUnitId);
			ConnectionConfig authenticatedCC = ConnectionManager.getInstance().prepareConnection(configToAuth, shell, execRemotely);

			if (authenticatedCC == null) {
				progressTask.fail("Failed to execute comparison", new MessageException("Authentication failed"));
				return;
			}

			authenticated.put(tUnitId, authenticatedCC);
			targetConfigs.add(authenticatedCC);
		}

		List<Connection3> sources = new ArrayList<>();
		List<Connection3> targets = new ArrayList<>();

		// All configs are prepared before any connection is made. A connection that fails shows an
		// error and is left out of its list, and the run still goes on with the rest.
		for (ConnectionConfig srcConfig : sourceConfigs) {
			connectAndCollect(shell, srcConfig, sources::add);
		}

		for (ConnectionConfig tarConfig : targetConfigs) {
			connectAndCollect(shell, tarConfig, targets::add);
		}

		// The progress task ends once connections are gathered. The comparisons then run through
		// the callback, so their progress is not tracked by this task.
		progressTask.finish("Data compare & sync", "Comparisons are now running");

		// The callback gets the collected sources and targets, the comparison pairs, the dock
		// area, the task name and a fresh start instant.
		WidgetUtils.runIfAlive(shell, () ->
				callback.runComparisons(sources, targets, comparisonSet.getComparisons(),
						dockArea, false, getName(), Instant.now())
		);
	}

	/**
	 * Takes a connection from the ConnectionManager cache for the config and passes it to
	 * addFunction. Any exception is shown to the user in an error dialog through the shell's
	 * display rather than being thrown to the caller.
	 */
	private void connectAndCollect(Shell shell, ConnectionConfig srcConfig, Consumer<Connection3> addFunction) {
		try {
			Connection3 srcConn = ConnectionManager.getInstance().getCache().getConnection(srcConfig);
			addFunction.accept(srcConn);

		} catch (Exception e) {
			WidgetUtils.runIfAlive(shell.getDisplay(), () -> {
				MessageDialogs.showError(shell, "Failed to Connect",
						"Failed to Connect to one of the involved connections", e);
			});
		}
	}


	@Override
	protected Map toMap() {
		// Adds the "VERSION" and "comparisonSet" keys that the map constructor checks and reads
		// back.
		Map data = super.toMap();
		data.put("VERSION", FORMAT_VERSION);
		data.put("comparisonSet", comparisonSet.toMap());
		return data;
	}

	public DataCompareSyncTask asDataCompareSyncTask() {
		return (DataCompareSyncTask) super.getTask();
	}


	@Override
	public String getDescription() {
		// The doubled ampersand is displayed as a single "&" when this text appears in an SWT
		// label, since a single & marks a mnemonic there.
		return "Data Compare && Sync\n\n" + comparisonSet.getDescription();
	}

	@Override
	public PropertyBag createType() {
		// Wraps this task in a DataCompareSyncTaskType property bag.
		return new DataCompareSyncTaskType(this);
	}

	@Override
	public SavedItem getTask() {
		return asDataCompareSyncTask();
	}

}
