package t3.utils.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import t3.utils.tasks.view.TaskManager;

class ProgressTaskTest {

    @BeforeAll
    static void home() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
    }

    @Test
    void childrenEndOnceAndCountInTheirGroup() {
        TaskManager manager = new TaskManager();
        TaskRunner runner = new TaskRunner(manager);
        ProgressTask group = runner.newTaskGroup().title("Group").titlePrefix("n ").withOptions(TaskOption.PROGRESS_IN_TITLE).start();
        List<String> calls = new ArrayList<>();
        ProgressTask ok = runner.newTask().parent(group).onSuccess(m -> { calls.add("ok"); return null; }).build();
        ProgressTask bad = runner.newTask().parent(group).onFailure(e -> calls.add("failed " + e.getMessage())).build();
        runner.newTask().parent(group).build();

        ok.complete();
        ok.complete();
        bad.fail("Copy failed", new IllegalStateException("no connection"));
        ok.fail("late", new IllegalStateException("ignored"));

        assertEquals(List.of("ok", "failed no connection"), calls);
        assertEquals(TaskState.FINISHED, ok.getState());
        assertEquals(TaskState.FAILED, bad.getState());
        assertEquals("n Group2/3", group.getTitle());
        assertEquals(List.of(group), manager.getTasks());
    }
}
