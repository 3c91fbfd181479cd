/*
 * Turns a Consumer into a handler that receives only CONNECTED events; every other overload stays
 * the interface's no-op default.
 */
package app.sharing.notification;

import java.util.function.Consumer;

class ConnectedHandler implements NotificationHandler {

    final Consumer consumer;

    ConnectedHandler(Consumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void handle(ConnectedNotification n) {
        consumer.accept(n);
    }
}
