/*
 * Runs when the section's configure button is pressed. It loads the unit's stored resume point and
 * point history from the ResumePointStore singleton, keyed by the unit's UUID, and opens an
 * IncrementalDialog seeded with the unit config and the detected field names. On OK, the enabled
 * flag is always saved, but the resume field and stored point are only written when enabling. The
 * owner is then notified through onChanged and its status line is recomputed.
 */
package t3.utils.export.incremental;

import java.util.Deque;
import java.util.Set;
import java.util.UUID;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

import t3.utils.tasks.export.resume.ResumePoint;
import t3.utils.tasks.export.resume.ResumePointStore;

class ConfigureListener extends SelectionAdapter
{
    final IncrementalSection owner;

    final Composite parentComposite;

    ConfigureListener(IncrementalSection owner, Composite parentComposite)
    {
        this.owner = owner;
        this.parentComposite = parentComposite;
    }

    @Override
    public void widgetSelected(SelectionEvent event)
    {
        UUID id = this.owner.unitConfig.getId();

        ResumePointStore manager = ResumePointStore.getInstance();
        Deque previousPoints = manager.getResumePointHistory(id);
        ResumePoint resumePoint = manager.getResumePoint(id);

        IncrementalDialog dialog = new IncrementalDialog(
            this.parentComposite.getShell(),
            (Set) this.owner.fieldNamesSupplier.get(),
            this.owner.unitConfig.isIncrementalEnabled(),
            this.owner.unitConfig.getResumeField(),
            resumePoint,
            previousPoints
        );
        // Cancelling leaves both the config and the store untouched.
        if (dialog.open() == Dialog.OK)
        {
            boolean enabled = dialog.isEnabled();
            this.owner.unitConfig.setIncrementalEnabled(enabled);
            if (enabled)
            {
                this.owner.unitConfig.setResumeField(dialog.getResumeField());
                ResumePoint pointToStore = dialog.getResumePoint();
                // A fresh-state choice in the dialog yields null here, so the stored point is
                // cleared and the next export starts over.
                if (pointToStore == null || !pointToStore.isValid())
                    manager.clearResumePoint(id);
                else
                    manager.setResumePoint(id, pointToStore);
            }
            this.owner.onChanged.run();
            this.owner.refreshStatus();
        }
    }
}
