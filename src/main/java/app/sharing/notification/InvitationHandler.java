/*
 * Turns a Consumer into a handler that receives only NEW, CHANGED and DELETED events on INVITATION
 * objects.
 */
package app.sharing.notification;

import java.util.function.Consumer;

class InvitationHandler implements NotificationHandler {

    final Consumer consumer;

    InvitationHandler(Consumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void handle(InvitationNotification n) {
        consumer.accept(n);
    }
}
