/*
 * Turns an uncaught exception from the writer thread into the session's failure and stops the
 * session accepting further submissions.
 */
package app.deletion;

import org.pmw.tinylog.Logger;

class SessionErrorHandler implements Thread.UncaughtExceptionHandler {
    final DeletionSession session;

    SessionErrorHandler(DeletionSession session) {
        this.session = session;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Logger.error(e);
        session.failure = e;
        session.cancelled = true;
    }
}
