/*
 * Persistence tests for TaskRepository: each one saves tasks, calls init to load them again as at
 * start-up, and looks for the saved names in getTasks. One covers an export task whose JSON unit
 * has an id-change listener attached. The other covers a collection import, a reschema job and a
 * script job whose unit has no target file.
 */
package app.schedule;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import t3.AppHarness;
import t3.eldanex.gui.reschema.RemoveAllListener;
import t3.eldanex.gui.reschema.ReschemaJob;
import t3.eldanex.gui.reschema.SourceSpec;
import t3.eldanex.gui.reschema.TargetSpec;
import t3.eldanex.gui.script.model.ScriptJob;
import t3.eldanex.gui.script.model.ScriptJobUnit;
import t3.schedule.ExportTask;
import t3.schedule.ProgressPanel;
import t3.schedule.ScheduledTask;
import t3.utils.export.ExportJob;
import t3.utils.export.ExportOptions;
import t3.utils.export.InsertMode;
import t3.utils.export.TransferJob;
import t3.utils.export.operations.CollectionImportOperation;
import t3.utils.export.operations.SourceCollectionDetails;
import t3.utils.export.operations.TargetCollectionDetails;
import t3.utils.export.options.JsonOptions;
import t3.utils.export.source.InMemorySource;
import t3.utils.export.source.ScriptSourceFactory;
import t3.utils.export.source.ScriptSourceType;

/** J32: saved tasks (export, collection import, reschema, script) come back when the task repository loads its file again, as at a start. */
class TaskRepositoryTest {

    @Test
    void savedExportTaskIsLoadedBack() throws Exception {
        AppHarness.init();
        JsonOptions unit = new JsonOptions(new InMemorySource("rows", List.of(), null, "shop", "orders"));
        unit.addIdChangeListener((oldId, newId) -> { }); // as the export tab listens to its units
        TaskRepository.getInstance().save(new ExportTask("Nightly export", new ExportJob(new ExportOptions(), List.of(unit))));

        TaskRepository.getInstance().init();

        assertTrue(TaskRepository.getInstance().getTasks().stream().anyMatch(t -> t.getName().equals("Nightly export")));
    }

    @Test
    void savedCollectionImportReschemaAndScriptTasksAreLoadedBack() throws Exception {
        AppHarness.init();
        // One random id serves as both source and target connection and is never connected.
        UUID connection = UUID.randomUUID();
        TaskRepository.getInstance().save(new t3.tasks.Task("Copy orders", new TransferJob(List.of(new CollectionImportOperation(
                new TargetCollectionDetails(connection, "shop", "copy", InsertMode.OVERWRITE_EXISTING), SourceCollectionDetails.of(connection, "shop", "orders"))))));
        ReschemaJob reschema = new ReschemaJob();
        reschema.addDefinition(new RemoveAllListener(new SourceSpec(connection, "shop", "orders"), new TargetSpec(connection, "shop", "slim")));
        TaskRepository.getInstance().save(new ScheduledTask("Slim orders", reschema));
        ScriptJob script = new ScriptJob(UUID.randomUUID()); // a unit with no target file, as the script tab makes it
        script.setUnits(List.of(ScriptJobUnit.create(null, ScriptSourceFactory.create(ScriptSourceType.DATABASE,
                Map.of("type", "DATABASE", "connectionId", connection.toString(), "database", "shop", "collection", "")))));
        TaskRepository.getInstance().save(ProgressPanel.create("Count orders", script.copy()));

        // Reloads from what the save calls wrote, standing in for an application start.
        TaskRepository.getInstance().init();

        List<String> names = TaskRepository.getInstance().getTasks().stream().map(SavedItem::getName).collect(Collectors.toList());
        // containsAll ignores order and any other tasks in the repository, such as ones saved by
        // other tests; the name list is the failure message.
        assertTrue(names.containsAll(List.of("Copy orders", "Slim orders", "Count orders")), names.toString());
    }
}
