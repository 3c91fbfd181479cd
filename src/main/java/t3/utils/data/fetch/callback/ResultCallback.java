package t3.utils.data.fetch.callback;

/**
 * Told how a fetch ended; called on the fetching thread.
 */
public interface ResultCallback {

    void onResult(FetchTask task);

    void onCleared(FetchTask task);

    void onFailure(FetchTask task, Throwable error);
}
