package t3.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Runs work on a named daemon thread and hands its result or error to callbacks; these run on that
 * thread, or at once on the caller's when the work has already ended.
 */
public final class BackgroundTasks {

    private BackgroundTasks() {
    }

    public static <T> CompletableFuture<T> create(Callable<T> work, String name) {
        CompletableFuture<T> future = new CompletableFuture<>();
        Thread thread = new Thread(() -> {
            try {
                future.complete(work.call());
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
        return future;
    }

    public static <T> void onComplete(CompletableFuture<T> future, Consumer<T> onSuccess, Consumer<Throwable> onError) {
        future.whenComplete((result, error) -> {
            if (error == null) {
                onSuccess.accept(result);
            } else {
                onError.accept(error);
            }
        });
    }
}
