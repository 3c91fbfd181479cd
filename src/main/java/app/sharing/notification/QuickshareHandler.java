package app.sharing.notification;

import java.util.function.Consumer;

/**
 * Turns a Consumer into a handler for quickshare events: NEW, CHANGED, DELETED and EXPIRED.
 */
class QuickshareHandler implements NotificationHandler {

    final Consumer consumer;

    QuickshareHandler(Consumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void handle(QuickshareNotification n) {
        consumer.accept(n);
    }
}
