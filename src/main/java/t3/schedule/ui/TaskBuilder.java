/*
 * Collects the settings a job tab passes to its task header, and TaskPanel reads them. Each setter
 * stores one field and returns self(), so a chain keeps the subclass type and can end in that
 * subclass's build(). The many aliases in each group write the same field. TaskPanel copies only
 * id, parentId, name and shell when it is built. It keeps the builder itself and reads the
 * callbacks, checks and problem suppliers each time an action runs. A null callback or check is
 * treated by TaskPanel as absent rather than as a refusal.
 */
package t3.schedule.ui;

import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Shell;

import app.schedule.SavedItem;
import t3.schedule.model.ItemType;
import t3.utils.ao.tabs.TabHolder;

/**
 * Collects what a job tab gives its task header: the saved task it shows, how to build a task from
 * the job, the checks before saving and running, and what to do after. The job tabs call these
 * settings by several names; each name sets the same thing.
 */
public abstract class TaskBuilder<B extends TaskBuilder<B, T>, T extends SavedItem> {
    /**
     * Identity of the saved task the tab shows; null means the tab has no saved task yet, and
     * TaskPanel.save then goes through save as.
     */
    UUID id;
    /**
     * Folder the task belongs to; TaskPanel sets it on every item it saves, so each of the group's
     * aliases decides where saves land.
     */
    UUID parentId;
    String name;
    ItemType type;
    Shell shell;
    /**
     * Called by TaskPanel.store with the chosen name and true for save as, false for a plain save.
     */
    BiFunction<String, Boolean, ? extends SavedItem> factory;
    Function<String, ? extends SavedItem> duplicator;
    Consumer<? super T> onSaved;
    Runnable onRun;
    Runnable onRunSelected;
    /**
     * Each check is asked before its action; returning false stops that action without a message.
     */
    BooleanSupplier saveCheck;
    BooleanSupplier runCheck;
    BooleanSupplier runSelectedCheck;
    /**
     * Unset means the tab never counts as changed.
     */
    BooleanSupplier dirty;
    /**
     * A non-empty list blocks a run with an error, and before a save it must be confirmed; an
     * unset supplier counts as an empty list.
     */
    Supplier<List> saveProblems;
    Supplier<List> runProblems;
    Supplier<List> runSelectedProblems;
    TabHolder tabHolder;
    /**
     * Receives true to force the close; TaskPanel.openSaved uses it to drop an empty tab.
     */
    Function<Boolean, Boolean> onClose;
    BooleanSupplier loadFile;
    Runnable saveFile;

    /**
     * The unchecked cast holds because each subclass names itself as B, for example
     * TaskPanelBuilder extends TaskBuilder<TaskPanelBuilder, SavedItem>.
     */
    private B self() {
        return (B) this;
    }

    public B id(UUID v) { id = v; return self(); }
    public B withId(UUID v) { return id(v); }
    public B taskId(UUID v) { return id(v); }
    public B withTaskId(UUID v) { return id(v); }

    public B group(UUID v) { parentId = v; return self(); }
    public B groupId(UUID v) { return group(v); }
    public B withParentId(UUID v) { return group(v); }
    public B withParent(UUID v) { return group(v); }
    public B withSourceId(UUID v) { return group(v); }
    public B withConnectionId(UUID v) { return group(v); }
    public B importId(UUID v) { return group(v); }
    public B timelineId(UUID v) { return group(v); }

    public B name(String v) { name = v; return self(); }
    public B withName(String v) { return name(v); }
    public B taskName(String v) { return name(v); }
    public B withTaskName(String v) { return name(v); }

    public B type(ItemType v) { type = v; return self(); }
    public B withType(ItemType v) { return type(v); }
    public B itemType(ItemType v) { return type(v); }
    public B withItemType(ItemType v) { return type(v); }

    public B shell(Shell v) { shell = v; return self(); }
    public B withShell(Shell v) { return shell(v); }
    public B parent(Shell v) { return shell(v); }

    /** Builds the task to save from a name; the flag is true for a new copy (save as). */
    public B factory(BiFunction<String, Boolean, ? extends SavedItem> v) { factory = v; return self(); }
    public B taskFactory(BiFunction<String, Boolean, ? extends SavedItem> v) { return factory(v); }
    public B withFactory(BiFunction<String, Boolean, ? extends SavedItem> v) { return factory(v); }
    public B withSaver(BiFunction<String, Boolean, ? extends SavedItem> v) { return factory(v); }
    public B onCreate(BiFunction<String, Boolean, ? extends SavedItem> v) { return factory(v); }

    /** Builds a task of the selected units only. */
    public B onDuplicate(Function<String, ? extends SavedItem> v) { duplicator = v; return self(); }

    public B onSaved(Consumer<? super T> v) { onSaved = v; return self(); }

    public B onRun(Runnable v) { onRun = v; return self(); }
    public B onExecute(Runnable v) { return onRun(v); }
    public B onRunAll(Runnable v) { return onRun(v); }
    /**
     * Wraps the supplier as the run action; its result is discarded.
     */
    public B onGenerate(Supplier<?> v) { return onRun(v::get); }
    /**
     * Unlike the other run setters, this sets the selected-units action, not the run of all units.
     */
    public B onExport(Supplier<?> v) { onRunSelected = v::get; return self(); }

    public B beforeSave(BooleanSupplier v) { saveCheck = v; return self(); }
    public B withSaveCheck(BooleanSupplier v) { return beforeSave(v); }
    public B withSaveConfirmation(BooleanSupplier v) { return beforeSave(v); }

    public B beforeRun(BooleanSupplier v) { runCheck = v; return self(); }
    public B onRunCheck(BooleanSupplier v) { return beforeRun(v); }
    public B withRunConfirmation(BooleanSupplier v) { return beforeRun(v); }
    /**
     * Sets the check for the selected-units run, not for the plain run.
     */
    public B onRunHandler(BooleanSupplier v) { runSelectedCheck = v; return self(); }

    public B dirtyCheck(BooleanSupplier v) { dirty = v; return self(); }
    public B dirtyFrom(BooleanSupplier v) { return dirtyCheck(v); }
    public B dirtyState(BooleanSupplier v) { return dirtyCheck(v); }
    public B withDirtyState(BooleanSupplier v) { return dirtyCheck(v); }
    public B withDirtyCheck(BooleanSupplier v) { return dirtyCheck(v); }
    public B onDirtyCheck(BooleanSupplier v) { return dirtyCheck(v); }
    public B whenDirty(BooleanSupplier v) { return dirtyCheck(v); }

    /** Problems that block a run and are confirmed before a save. */
    public B problems(Supplier<List> v) { saveProblems = v; runProblems = v; return self(); }
    public B withValidator(Supplier<List> v) { return problems(v); }
    public B withItems(Supplier<List> v) { return problems(v); }
    public B withWarnings(Supplier<List> v) { return problems(v); }
    /**
     * Sets the run problems only if none are set yet, so order matters: withRunValidator(a) then
     * validator(b) keeps a for runs, while validator(b) then withRunValidator(a) also ends with a.
     */
    public B validator(Supplier<List> v) { saveProblems = v; if (runProblems == null) runProblems = v; return self(); }
    /**
     * Touches only the save problems; the run problems stay as they were.
     */
    public B withSaveValidator(Supplier<List> v) { saveProblems = v; return self(); }
    public B pendingDescriptions(Supplier<List> v) { return withSaveValidator(v); }
    public B withRunValidator(Supplier<List> v) { runProblems = v; return self(); }
    public B connectionValidator(Supplier<List> v) { return withRunValidator(v); }
    public B unitDescriptions(Supplier<List> v) { return withRunValidator(v); }
    /**
     * Problems for the selected-units run only.
     */
    public B withWarningsCallback(Supplier<List> v) { runSelectedProblems = v; return self(); }

    public B tabHolder(TabHolder v) { tabHolder = v; return self(); }
    public B withTabHolder(TabHolder v) { return tabHolder(v); }
    public B withHeader(TabHolder v) { return tabHolder(v); }
    public B attachTo(TabHolder v) { return tabHolder(v); }

    /** Closes the tab; true forces it without asking. */
    public B onClose(Function<Boolean, Boolean> v) { onClose = v; return self(); }
    public B closeHandler(Function<Boolean, Boolean> v) { return onClose(v); }
    public B withCloseHandler(Function<Boolean, Boolean> v) { return onClose(v); }

    /** Loads the job from a file; false when nothing was loaded. */
    public B onLoad(BooleanSupplier v) { loadFile = v; return self(); }
    /**
     * The file menu entries appear only when both this and onLoad are set
     * (TaskPanel.hasFileActions).
     */
    public B onSaveFile(Runnable v) { saveFile = v; return self(); }
}
