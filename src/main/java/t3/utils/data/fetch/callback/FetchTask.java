/*
 * Runs the work on a common-pool thread, stores the returned list in the result content, then
 * calls the callback on that same thread: onCleared for an empty list, onResult otherwise.
 */
package t3.utils.data.fetch.callback;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import t3.utils.data.fetch.result.ResultContent;

/**
 * Fetches documents in the background into a result content, then tells its callback. An empty
 * fetch counts as cleared.
 */
public class FetchTask {

    private final Callable<List> work;
    private final ResultContent content;
    private final ResultCallback callback;

    public FetchTask(Callable<List> work, ResultContent content, ResultCallback callback) {
        this.work = work;
        this.content = content;
        this.callback = callback;
    }

    public void start() {
        CompletableFuture.runAsync(() -> {
            try {
                List documents = work.call();
                content.setText(documents);
                if (documents.isEmpty()) {
                    callback.onCleared(this);
                } else {
                    callback.onResult(this);
                }
            } catch (Exception e) {
                callback.onFailure(this, e);
            }
        });
    }
}
