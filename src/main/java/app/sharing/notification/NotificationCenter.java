/*
 * A singleton that receives team-sharing events from a server by long polling on a background
 * daemon thread. It passes each event, wrapped in a typed notification object, to every registered
 * handler. The first handler registration starts the polling thread, and waitForEvents then loops,
 * passing the last seen event id back to NotificationUtils.events. Dispatch, registration and
 * removal are all synchronized on the instance. The connectedEventReceived flag is shared between
 * the polling thread and registration, so a handler added after connecting still gets a CONNECTED
 * notification.
 */
package app.sharing.notification;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.util.LinkedHashSet;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.pmw.tinylog.Logger;

import t3.utils.json.GsonProvider;
import t3.utils.settings.AppSettings;

public enum NotificationCenter {

    INSTANCE;

    /**
     * Handlers are called in the order they were added. Adding the same handler twice keeps a
     * single entry.
     */
    private final Set notificationHandlers = new LinkedHashSet();

    /**
     * Written by the polling thread outside any lock and read in addEventHandler, so volatile
     * makes the change visible there.
     */
    private volatile boolean connectedEventReceived;

    /**
     * Stays null until the first handler is added. It is never reset, so at most one polling
     * thread is started.
     */
    private Thread eventThread;

    /**
     * Long-polls the sharing server for events. The first answer after being unreachable counts as
     * (re)connecting and is dispatched as CONNECTED; events before it are not replayed.
     */
    private void waitForEvents() {
        // A value of -1 means there is no event cursor yet. It is used on the first poll and again
        // after every failed poll.
        long after = -1;
        while (true) {
            JsonObject answer = NotificationUtils.events(after);
            // A null answer counts as the server being unreachable. Clearing the flag makes the
            // next successful answer dispatch CONNECTED again before its events.
            if (answer == null) {
                connectedEventReceived = false;
                after = -1;
                try {
                    Thread.sleep(15_000);
                } catch (InterruptedException e) {
                    // An interrupt ends the thread for good. eventThread stays non-null, so
                    // addEventHandler will not start a replacement.
                    return;
                }
                continue;
            }
            if (!connectedEventReceived) {
                connectedEventReceived = true;
                mapNotificationAndHandle(new Notification(NotificationType.CONNECTED));
            }
            for (JsonElement event : answer.getAsJsonArray("events")) {
                // The try is per event, so one event that fails to parse or handle is logged and
                // the rest of the batch is still dispatched.
                try {
                    mapNotificationAndHandle(GsonProvider.getGson().fromJson(event, Notification.class));
                } catch (RuntimeException e) {
                    Logger.error(e, "Team sharing notification failed: " + event);
                }
            }
            // The server's "last" value becomes the cursor for the next poll. It is set only after
            // the whole batch has been dispatched.
            after = answer.get("last").getAsLong();
        }
    }

    public synchronized void mapNotificationAndHandle(Notification n) {
        // The wrapper class depends on the type and the object type. For example, ACCEPTED with
        // QUICKSHARE becomes QuickshareAcceptedNotification, and EXPIRED is handled only for
        // QUICKSHARE. Any other combination is logged and dropped.
        switch (n.type) {
            case CONNECTED:
                notificationHandlers.forEach((handler) -> {
                    ((NotificationHandler) handler).handle(new ConnectedNotification(n));
                });
                break;
            case HEARTBEAT:
                notificationHandlers.forEach((handler) -> {
                    ((NotificationHandler) handler).handle(new HeartbeatNotification(n));
                });
                break;
            case ACCEPTED:
                switch (n.objectType) {
                    case INVITATION:
                        notificationHandlers.forEach((handler) -> {
                            ((NotificationHandler) handler).handle(new InvitationAcceptedNotification(n));
                        });
                        break;
                    case QUICKSHARE:
                        notificationHandlers.forEach((handler) -> {
                            ((NotificationHandler) handler).handle(new QuickshareAcceptedNotification(n));
                        });
                        break;
                    default:
                        Logger.warn("Unhandled notification: " + n);
                }
                break;
            case NEW:
            case CHANGED:
            case DELETED:
                switch (n.objectType) {
                    case INVITATION:
                        notificationHandlers.forEach((handler) -> {
                            ((NotificationHandler) handler).handle(new InvitationNotification(n));
                        });
                        break;
                    case QUICKSHARE:
                        notificationHandlers.forEach((handler) -> {
                            ((NotificationHandler) handler).handle(new QuickshareNotification(n));
                        });
                        break;
                    case FOLDER:
                        notificationHandlers.forEach((handler) -> {
                            ((NotificationHandler) handler).handle(new NamedFolderNotification(n));
                        });
                        break;
                    case RESOURCE:
                        notificationHandlers.forEach((handler) -> {
                            ((NotificationHandler) handler).handle(new ResourceNotification(n));
                        });
                        break;
                    default:
                        Logger.warn("Unhandled notification: " + n);
                }
                break;
            case EXPIRED:
                switch (n.objectType) {
                    case QUICKSHARE:
                        notificationHandlers.forEach((handler) -> {
                            ((NotificationHandler) handler).handle(new QuickshareNotification(n));
                        });
                        break;
                    default:
                        Logger.warn("Unhandled notification: " + n);
                }
                break;
            default:
                Logger.warn("Unhandled notification: " + n);
                break;
        }
    }

    public synchronized void addEventHandler(NotificationHandler h) {
        if (eventThread == null) {
            eventThread = new Thread(this::waitForEvents, "Team sharing events");
            eventThread.setDaemon(true);
            eventThread.start();
        }
        this.notificationHandlers.add(h);
        // Only the newly added handler gets this CONNECTED notification. Handlers that were
        // already registered are not notified again.
        if (this.connectedEventReceived) {
            h.handle(new ConnectedNotification(new Notification(NotificationType.CONNECTED)));
        }

    }

    public synchronized void removeNotificationHandler(NotificationHandler notificationHandler) {
        // Removing a handler that is not registered does nothing. The polling thread keeps running
        // even when no handlers are left.
        notificationHandlers.remove(notificationHandler);
    }

    // Prefers a configured proxy selector, otherwise builds one from the configured proxy address.
    private static ProxySelector proxySelectorFromAppProperties(AppSettings appProperties) {
        if (appProperties.useCustomProxy()) {
            return appProperties.getProxySettings().getProxySelector();
        } else {
            SocketAddress address = appProperties.getDefaultProxy().address();
            if (address instanceof InetSocketAddress) {
                return ProxySelector.of((InetSocketAddress) address);
            }
        }

        // Reached when no custom proxy is used and the default proxy's address is not an
        // InetSocketAddress, for example a direct connection, whose address is null.
        return null;
    }

}
