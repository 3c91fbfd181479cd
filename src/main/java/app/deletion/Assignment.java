/*
 * Pairs one batch of deleted-document entries with the future that the writer completes once that
 * batch is stored.
 */
package app.deletion;

import java.util.List;
import java.util.concurrent.CompletableFuture;

class Assignment {
    final List entries;
    final CompletableFuture future;

    public Assignment(List entries, CompletableFuture future) {
        this.entries = entries;
        this.future = future;
    }
}
