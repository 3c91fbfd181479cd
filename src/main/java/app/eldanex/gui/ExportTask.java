/*
 * Background job that copies the given items with an index copy session. It opens the session,
 * copies, and always closes the session, even when open or copy throws.
 */
package app.eldanex.gui;

import java.util.List;

import t3.utils.tasks.index.copy.IndexCopyTask;
import t3.utils.tasks.ui.BackgroundTask;

class ExportTask extends BackgroundTask {

    final IndexCopyTask session;
    final List items;
    final AppWindow owner;

    ExportTask(AppWindow owner, IndexCopyTask session, List items) {
        this.owner = owner;
        this.session = session;
        this.items = items;
    }

    @Override
    public void execute() {
        try {
            session.open();

            session.copy(items);
        } finally {
            // The finally block means close runs after a failed open too, and any exception still
            // propagates afterwards.
            session.close();
        }
    }


}
