/*
 * Draws the owner's delete icon in the remove column, centred both ways in the cell. It appears
 * only on rows that are editable according to the shared editing support and that canRevoke
 * allows; otherwise the cell stays blank. Clicks on the column go to the RevokeEditingSupport that
 * AccessListViewer sets on it.
 */
package app.sharing.access;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;

class RemoveButtonLabelProvider extends DelegatingStyledCellLabelProvider {
   final AccessListViewer owner;
   final AccessLevelEditingSupport editingSupport;

   RemoveButtonLabelProvider(AccessListViewer owner, IStyledLabelProvider labelProvider, AccessLevelEditingSupport editingSupport) {
      super(labelProvider);
      this.owner = owner;
      this.editingSupport = editingSupport;
   }

   protected void paint(Event event, Object element) {
      if (element instanceof SharedEntry) {
         SharedEntry entry = (SharedEntry)element;
         if (this.editingSupport.canEdit(element) && this.owner.canRevoke(entry)) {
            Rectangle imageBounds = this.owner.deleteIcon.getBounds();
            int offset = Math.max(0, (event.height - imageBounds.height) / 2);
            // Half the clip width gives the cell's centre, and subtracting half the icon width
            // centres the icon there. Example: a 40-pixel clip and a 16-pixel icon place the icon
            // at x + 12.
            int positionOffset = event.gc.getClipping().width / 2;
            int imageX = event.x + positionOffset - imageBounds.width / 2;
            event.gc.drawImage(this.owner.deleteIcon, imageX, event.y + offset);
         }

      }
   }
}
