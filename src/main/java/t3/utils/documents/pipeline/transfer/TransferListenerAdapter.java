package t3.utils.documents.pipeline.transfer;

import java.util.function.Consumer;

/**
 * Passes the end of a transfer on: null after success, else the failure.
 */
public class TransferListenerAdapter {

    private final Consumer<Throwable> listener;

    public TransferListenerAdapter(Consumer<Throwable> listener) {
        this.listener = listener;
    }

    void transferEnded(Throwable error) {
        listener.accept(error);
    }
}
