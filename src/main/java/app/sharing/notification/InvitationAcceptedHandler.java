package app.sharing.notification;

import java.util.function.Consumer;

/**
 * Turns a Consumer into a handler that receives only ACCEPTED events on INVITATION objects, as
 * InvitationAcceptedNotification.
 */
class InvitationAcceptedHandler implements NotificationHandler {

    final Consumer consumer;

    InvitationAcceptedHandler(Consumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void handle(InvitationAcceptedNotification n) {
        consumer.accept(n);
    }
}
