/*
 * Paints the first column as a status circle for SharedEntry rows: a filled circle with up to two
 * initials when the entry is online, an outlined circle when it is offline. The initials are
 * checked with the owner's hasInvalidChars. Other elements use the delegate's painting.
 */
package app.sharing.access;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

import t3.utils.Platform;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.ColorUtils;
import t3.utils.gui.theming.Theme2;

class StatusCircleProvider extends DelegatingStyledCellLabelProvider {
   final AccessListViewer owner;

   StatusCircleProvider(AccessListViewer owner, IStyledLabelProvider labelProvider) {
      super(labelProvider);
      this.owner = owner;
   }

   protected void paint(Event event, Object element) {
      if (element instanceof SharedEntry) {
         SharedEntry entry = (SharedEntry)element;
         // The circle is 2 * diameter wide and high, with its top diameter above the row's
         // vertical midpoint, so it is centered on that midpoint; e.g. event.y 10 and height 40
         // give y 30 and a 32-pixel circle spanning 14 to 46, before WidgetUtils.scale moves the
         // position.
         int diameter = 16;
         Rectangle bounds = event.getBounds();
         int y = event.y + bounds.height / 2;
         int x = event.x;
         GC gc = event.gc;
         gc.setAntialias(1);
         // Same selection test and gray as AccessLevelLabelProvider, so selected rows look alike
         // in both columns.
         if ((event.detail & 2) != 0 && (!Platform.isWindows() || Theme2.INSTANCE.isDark())) {
            Color selectedFG = ColorUtils.rgb(193, 192, 192);
            gc.setForeground(selectedFG);
         } else {
            Color color = Display.getDefault().getSystemColor(entry.isOnline() ? 1 : 16);
            gc.setForeground(color);
         }

         if (entry.isOnline()) {
            gc.setBackground(Display.getDefault().getSystemColor(2));
            gc.fillOval(
               WidgetUtils.scale(x),
               WidgetUtils.scale(y - diameter),
               2 * diameter,
               2 * diameter
            );
            // Initials of the name, "NA" if missing or not plain letters/digits
            String text = "NA";
            if (!entry.getName().isEmpty()) {
               // Example: "jo smith" gives "JO", "x" gives "X", and "a-b" gives "A-", which
               // hasInvalidChars rejects, so "NA" is shown.
               text = entry.getName().substring(0, Math.min(2, entry.getName().length())).toUpperCase();
               text = this.owner.hasInvalidChars(text) ? "NA" : text;
            }

            // Centers the text horizontally on x + diameter using its measured width and puts its
            // top half a diameter above the midpoint; on Linux both coordinates move one more
            // pixel up and left.
            int xOffset = diameter;
            int yOffset = diameter / 2;
            gc.drawText(
               text,
               WidgetUtils.scale(x + xOffset - gc.stringExtent(text).x / 2 - (!Platform.isLinux() ? 0 : 1)),
               WidgetUtils.scale(y - yOffset - (!Platform.isLinux() ? 0 : 1)),
               true
            );
         } else {
            gc.setLineStyle(3);
            gc.drawOval(
               WidgetUtils.scale(x),
               WidgetUtils.scale(y - diameter),
               2 * diameter,
               2 * diameter
            );
         }

      } else {
         super.paint(event, element);
      }
   }

   protected StyledString getStyledText(Object element) {
      return super.getStyledText(element);
   }
}
