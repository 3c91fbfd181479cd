package t3.utils;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

/**
 * Callbacks on listenable futures; they run on the thread that completes the future.
 */
public final class FutureUtils {

    private FutureUtils() {
    }

    public static <T> void addCallback(ListenableFuture<T> future, Consumer<? super T> onSuccess, Consumer<Throwable> onError) {
        Futures.addCallback(future, new FutureCallback<T>() {
            @Override
            public void onSuccess(T result) {
                onSuccess.accept(result);
            }

            @Override
            public void onFailure(Throwable error) {
                onError.accept(error);
            }
        }, MoreExecutors.directExecutor());
    }

    /** Runs the consumer with the result; a failure is only logged. */
    public static <T> void onSuccess(ListenableFuture<T> future, Consumer<? super T> onSuccess) {
        addCallback(future, onSuccess, error -> Logger.error(error, "Background task failed"));
    }
}
