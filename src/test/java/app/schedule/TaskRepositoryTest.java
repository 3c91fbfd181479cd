package app.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import t3.AppHarness;
import t3.schedule.ExportTask;
import t3.utils.export.ExportJob;
import t3.utils.export.ExportOptions;
import t3.utils.export.options.JsonOptions;
import t3.utils.export.source.InMemorySource;

/** J32: a saved export task comes back when the task repository loads its file again, as at a start. */
class TaskRepositoryTest {

    @Test
    void savedExportTaskIsLoadedBack() throws Exception {
        AppHarness.init();
        JsonOptions unit = new JsonOptions(new InMemorySource("rows", List.of(), null, "shop", "orders"));
        unit.addIdChangeListener((oldId, newId) -> { }); // as the export tab listens to its units
        TaskRepository.getInstance().save(new ExportTask("Nightly export", new ExportJob(new ExportOptions(), List.of(unit))));

        TaskRepository.getInstance().init();

        assertEquals(List.of("Nightly export"),
                TaskRepository.getInstance().getTasks().stream().map(SavedItem::getName).collect(Collectors.toList()));
    }
}
