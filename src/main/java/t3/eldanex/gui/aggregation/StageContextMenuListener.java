/*
 * Builds the stage tree's context menu afresh each time it opens, and gives each item a small
 * listener that captures this builder and the stage selected at that moment. Because the stage is
 * captured at build time, a listener acts on the stage that was selected when the menu opened.
 * Run, add, copy and paste stay enabled without a selection, while the items that need a stage are
 * disabled. The composite's file items are appended at the end, and the edit item becomes the
 * default.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.gui.AcceleratorMenuItem;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutHints;
import t3.utils.gui.TabLevel;

class StageContextMenuListener extends MenuAdapter {
	final AggregationView panel;
	final Menu menu;

	StageContextMenuListener(AggregationView panel, Menu menu) {
		this.panel = panel;
		this.menu = menu;
	}


	@Override
	public void menuShown(MenuEvent e) {
		// Opening the menu marks the stages level as the active tab level, just as the stage tree
		// does when it gains focus.
		panel.composite.tabLevel = TabLevel.STAGES;
		// the menu is rebuilt every time it is shown
		for (var mi : menu.getItems()) {
			// Every current item goes, separators included, so the code below always starts from
			// an empty menu.
			mi.dispose();
		}

		// This is null when nothing is selected; the stage listeners below also check for null
		// before acting.
		var stage = panel.getSelectedStage();
		var mi = new AcceleratorMenuItem(menu, SWT.NONE);
		mi.setImage(IconLoader.load(IconName.Run));
		mi.setText("&Run The Entire Pipeline");
		ShortcutHints.applyShortcut(mi, Action2.AGGREGATION_RUN_PIPELINE);
		mi.setEnabled(true);
		mi.addSelectionListener(new RunPipelineSelectionListener(this));

		mi = new AcceleratorMenuItem(menu, SWT.NONE);
		mi.setImage(IconLoader.load(IconName.ShowInput));
		mi.setText("Show Input &To This Stage");
		mi.setEnabled(stage != null);
		ShortcutHints.applyShortcut(mi, Action2.AGGREGATION_SHOW_INPUT_TO_STAGE);
		mi.addSelectionListener(new ShowStageInputListener(this, stage));

		mi = new AcceleratorMenuItem(menu, SWT.NONE);
		mi.setImage(IconLoader.load(IconName.ShowOutput));
		mi.setText("Show Output &From This Stage");
		ShortcutHints.applyShortcut(mi, Action2.AGGREGATION_SHOW_OUTPUT_FROM_STAGE);
		mi.setEnabled(stage != null);
		mi.addSelectionListener(new ShowStageOutputListener(this, stage));

		// The separator splits the run and show items from the stage editing items.
		new MenuItem(menu, SWT.SEPARATOR);
		mi = new AcceleratorMenuItem(menu, SWT.NONE);
		mi.setImage(IconLoader.load(IconName.Add));
		mi.setText("&Add New Stage");
		ShortcutHints.applyShortcut(mi, Action2.AGGREGATION_ADD_NEW_STAGE);
		mi.setEnabled(true);
		mi.addSelectionListener(new AddStageListener(this));

		mi = new AcceleratorMenuItem(menu, SWT.NONE);
		mi.initialize();
		mi.setText("Add New Stage &Before Selected Stage");
		mi.setEnabled(stage != null);
		mi.addSelectionListener(new AddStageBeforeListener(this, stage));
		mi.setEnabled(stage != null);

		mi = new AcceleratorMenuItem(menu, SWT.NONE);
		mi.initialize();
		mi.setText("Add New Stage A&fter Selected Stage");
		mi.setEnabled(stage != null);
		mi.addSelectionListener(new AddStageAfterListener(this, stage));
		mi.setEnabled(stage != null);

		mi = new AcceleratorMenuItem(menu, SWT.NONE);
		mi.setImage(IconLoader.load(IconName.Duplicate));
		mi.setText("Duplicate Selected Stage");
		mi.setEnabled(stage != null);
		mi.addSelectionListener(new DuplicateStageListener(this, stage));

		// This item is kept in its own variable so that it can be made the menu's default at the
		// end.
		var editItem = new AcceleratorMenuItem(menu, SWT.NONE);
		editItem.setImage(IconLoader.load(IconName.Edit));
		editItem.setText("&Edit Selected Stage");
		editItem.setEnabled(stage != null);
		editItem.addSelectionListener(new EditStageListener(this, stage));

		// The include/exclude item is added only with a selection, because its label depends on
		// whether the stage is currently enabled.
		if (stage != null) {
			mi = new AcceleratorMenuItem(menu, SWT.NONE);
			mi.initialize();
			if (!stage.isEnabled()) {
				mi.setText("Include Stage In Pipeline");
			}
			else {
				mi.setText("Exclude Stage From Pipeline");
			}
			// A locked stage keeps its current state, so the toggle is disabled for it.
			mi.setEnabled(!stage.isLocked());
			mi.addSelectionListener(new ToggleStageListener(this, stage));
		}

		mi = new AcceleratorMenuItem(menu, SWT.NONE);
		mi.setImage(IconLoader.load(IconName.MoveUp));
		mi.setText("&Move Selected Stage Up");
		ShortcutHints.applyShortcut(mi, Action2.AGGREGATION_MOVE_STAGE_UP);
		mi.setEnabled(stage != null);
		mi.addSelectionListener(new MoveStageUpListener(this, stage));
		// This later call sets the final state: positions count from 1 here, so a stage at
		// position 1 cannot move up.
		mi.setEnabled(stage != null && stage.position > 1);

		mi = new AcceleratorMenuItem(menu, SWT.NONE);
		mi.setImage(IconLoader.load(IconName.MoveDown));
		mi.setText("Move Selected Stage &Down");
		ShortcutHints.applyShortcut(mi, Action2.AGGREGATION_MOVE_STAGE_DOWN);
		mi.setEnabled(stage != null);
		mi.addSelectionListener(new MoveStageDownListener(this, stage));
		// A stage whose position equals the number of entries is last; e.g. with 4 entries, the
		// stage at position 4 gets this item disabled.
		mi.setEnabled(stage != null && stage.position < panel.composite.stageEntries.size());

		mi = new AcceleratorMenuItem(menu, SWT.NONE);
		mi.setImage(IconLoader.load(IconName.Delete));
		mi.setText("Dele&te Selected Stage");
		ShortcutHints.applyShortcut(mi, Action2.GENERAL_REMOVE_ITEM);
		mi.setEnabled(stage != null);
		mi.addSelectionListener(new DeleteStageListener(this, stage));

		new MenuItem(menu, SWT.SEPARATOR);
		mi = new AcceleratorMenuItem(menu, SWT.NONE);
		mi.setImage(IconLoader.load(IconName.Copy));
		mi.setText("Cop&y Aggregate Query");
		mi.setEnabled(true);
		mi.addSelectionListener(new CopyQueryListener(this));

		mi = new AcceleratorMenuItem(menu, SWT.NONE);
		mi.setImage(IconLoader.load(IconName.Paste));
		mi.setText("&Paste Aggregate Query");
		mi.setEnabled(true);
		mi.addSelectionListener(new PasteQueryListener(this));

		// The composite's file-related items are added after the query items.
		panel.composite.addFileMenus(menu);
		// SWT shows the default item emphasized; here that is the edit item.
		menu.setDefaultItem(editItem);
	}
}
