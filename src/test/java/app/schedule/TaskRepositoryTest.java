package app.schedule;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import t3.AppHarness;
import t3.eldanex.gui.reschema.RemoveAllListener;
import t3.eldanex.gui.reschema.ReschemaJob;
import t3.eldanex.gui.reschema.SourceSpec;
import t3.eldanex.gui.reschema.TargetSpec;
import t3.schedule.ExportTask;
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

/** J32: saved tasks come back when the task repository loads its file again, as at a start. */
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
    void savedCollectionImportAndReschemaTasksAreLoadedBack() throws Exception {
        AppHarness.init();
        UUID connection = UUID.randomUUID();
        TaskRepository.getInstance().save(new t3.tasks.Task("Copy orders", new TransferJob(List.of(new CollectionImportOperation(
                new TargetCollectionDetails(connection, "shop", "copy", InsertMode.OVERWRITE_EXISTING), SourceCollectionDetails.of(connection, "shop", "orders"))))));
        ReschemaJob reschema = new ReschemaJob();
        reschema.addDefinition(new RemoveAllListener(new SourceSpec(connection, "shop", "orders"), new TargetSpec(connection, "shop", "slim")));
        TaskRepository.getInstance().save(new ScheduledTask("Slim orders", reschema));

        TaskRepository.getInstance().init();

        List<String> names = TaskRepository.getInstance().getTasks().stream().map(SavedItem::getName).collect(Collectors.toList());
        assertTrue(names.containsAll(List.of("Copy orders", "Slim orders")), names.toString());
    }
}
