package app.sharing.notification;

import java.util.function.Consumer;

/**
 * Turns a Consumer into a handler that receives only NEW, CHANGED and DELETED events on RESOURCE
 * objects.
 */
class ResourceHandler implements NotificationHandler {

    final Consumer consumer;

    ResourceHandler(Consumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void handle(ResourceNotification n) {
        consumer.accept(n);
    }
}
