package app.sharing.notification;

import java.util.function.Consumer;

/**
 * Turns a Consumer into a handler that receives only ACCEPTED events on QUICKSHARE objects.
 */
class QuickshareAcceptedHandler implements NotificationHandler {

    final Consumer consumer;

    QuickshareAcceptedHandler(Consumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void handle(QuickshareAcceptedNotification n) {
        consumer.accept(n);
    }
}
