/*
 * Tests TaskRunner with a TaskManager. The first test builds a group with three child tasks and
 * ends two of them. It checks that each child's callback runs once, that a finished task ignores
 * later complete and fail calls, and that the group title counts ended children. The second test
 * sets the parallel operations limit to 1 and checks that a second operation only starts after the
 * first ends.
 */
package t3.utils.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import t3.utils.settings.AppSettings;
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

        // The repeated complete and the late fail reach a task that has already finished; calls
        // shows only one ok, and its state stays FINISHED.
        ok.complete();
        ok.complete();
        bad.fail("Copy failed", new IllegalStateException("no connection"));
        ok.fail("late", new IllegalStateException("ignored"));

        assertEquals(List.of("ok", "failed no connection"), calls);
        assertEquals(TaskState.FINISHED, ok.getState());
        assertEquals(TaskState.FAILED, bad.getState());
        // The title is the prefix "n ", the title Group, then 2/3: ok and bad have both ended,
        // whether they succeeded or failed, and the third child never ends.
        assertEquals("n Group2/3", group.getTitle());
        // Only the group is listed in the manager; its children are not added as tasks of their
        // own.
        assertEquals(List.of(group), manager.getTasks());
    }

    @Test
    void operationsRunAtMostAsManyAtOnceAsThePreferenceAllows() throws Exception {
        int before = AppSettings.getInstance().getMaxParallelOperations();
        AppSettings.getInstance().setMaxParallelOperations(1);
        try {
            TaskRunner runner = new TaskRunner(new TaskManager());
            List<String> events = Collections.synchronizedList(new ArrayList<>());
            CountDownLatch release = new CountDownLatch(1);
            CompletableFuture<Object> first = runner.run(() -> {
                events.add("first starts");
                release.await(10, TimeUnit.SECONDS);
                return events.add("first ends");
            }, "first");
            // Waits until the first operation is running, so the second is submitted while the
            // only slot is taken.
            while (events.isEmpty()) {
                Thread.sleep(10);
            }
            CompletableFuture<Object> second = runner.run(() -> events.add("second runs"), "second");
            Thread.sleep(300); // time for the second to start, were it not held back
            release.countDown();
            CompletableFuture.allOf(first, second).get(10, TimeUnit.SECONDS);
            // "second runs" comes after "first ends", so the second waited for the first to finish
            // despite the 300 ms pause.
            assertEquals(List.of("first starts", "first ends", "second runs"), events);
        } finally {
            AppSettings.getInstance().setMaxParallelOperations(before);
        }
    }
}
