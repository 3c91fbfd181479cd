/*
 * Turns a Consumer into a handler that receives only FOLDER-object events; invitation and resource
 * views reach their own overloads instead.
 */
package app.sharing.notification;

import java.util.function.Consumer;

class FolderHandler implements NotificationHandler {

    final Consumer consumer;

    FolderHandler(Consumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void handle(NamedFolderNotification n) {
        consumer.accept(n);
    }
}
