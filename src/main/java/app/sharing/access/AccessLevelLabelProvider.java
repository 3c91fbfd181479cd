/*
 * Paints the Access column cells of SharedEntry rows itself. It draws the level name as text and,
 * for rows the editing support lets the user change, a drop-down icon at the right edge and a
 * frame around the cell. It asks the same AccessLevelEditingSupport instance that does the
 * editing, so the editable look matches what can really be edited. Other elements fall back to the
 * delegate's painting.
 */
package app.sharing.access;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

import app.sharing.Permission;
import t3.utils.Platform;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.ColorUtils;
import t3.utils.gui.theming.Theme2;

class AccessLevelLabelProvider extends DelegatingStyledCellLabelProvider {
   final AccessListViewer owner;
   final AccessLevelEditingSupport editingSupport;

   AccessLevelLabelProvider(AccessListViewer owner, IStyledLabelProvider labelProvider, AccessLevelEditingSupport editingSupport) {
      super(labelProvider);
      this.owner = owner;
      this.editingSupport = editingSupport;
   }

   protected void paint(Event event, Object element) {
      if (element instanceof SharedEntry) {
         // Horizontal text shift, scaled for the display: one pixel left on Linux, three pixels
         // right elsewhere.
         int diffX = Platform.isLinux() ? -WidgetUtils.scale(1) : WidgetUtils.scale(3);
         String text = this.getStyledText(element).getString();
         Rectangle imageBounds = this.owner.expandIcon.getBounds();
         // Centers the icon's height in the row, and the text uses the same offset; e.g. a row of
         // 24 with an icon of 16 gives 4, and an icon taller than the row gives 0 rather than a
         // negative offset.
         int offset = Math.max(0, (event.height - imageBounds.height) / 2);
         event.gc.drawText(text, event.x + diffX, event.y + offset, true);
         Rectangle area = event.gc.getClipping();
         if (this.editingSupport.canEdit(element)) {
            // Right-aligns the icon 5 pixels inside the clipping width.
            int imageX = event.x + area.width - imageBounds.width - 5;
            event.gc.drawImage(this.owner.expandIcon, imageX, event.y + offset);
         }

         // The foreground is set after the text is drawn, so it colors the frame drawn below; the
         // fixed gray applies when detail bit 2 is set, except on Windows with a light theme.
         if ((event.detail & 2) != 0 && (!Platform.isWindows() || Theme2.INSTANCE.isDark())) {
            Color selectedFG = ColorUtils.rgb(193, 192, 192);
            event.gc.setForeground(selectedFG);
         } else {
            event.gc.setForeground(Display.getDefault().getSystemColor(16));
         }

         Point extent = event.gc.stringExtent(text);
         if (this.editingSupport.canEdit(element)) {
            event.gc.drawRectangle(event.x + diffX, event.y + offset, area.width - 5, extent.y);
         }

      } else {
         super.paint(event, element);
      }
   }

   protected StyledString getStyledText(Object element) {
      Permission op = null;
      if (element instanceof SharedEntry) {
         SharedEntry se = (SharedEntry)element;
         op = se.getAccessLevel();
      }

      if (op != null) {
         // The leading space keeps the name off the cell edge; a null level or a non-entry gives
         // empty text.
         return new StyledString(" " + op.getDisplayName());
      } else {
         return new StyledString("");
      }
   }
}
