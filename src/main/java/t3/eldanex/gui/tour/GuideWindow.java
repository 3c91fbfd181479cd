package t3.eldanex.gui.tour;

import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.docking.WidgetUtils;
import t3.utils.gui.FontKey;
import t3.utils.gui.FontUtils;

/**
 * A guided tour over a window: numbered steps, each showing a small note beside the control it is
 * about (or centred when none), with Next and Close buttons.
 */
abstract class GuideWindow {
  private final Shell owner;
  private final TreeMap<Integer, Runnable> steps = new TreeMap<>();
  private Shell note;
  private int current = -1;

  GuideWindow(Shell owner) {
    this.owner = owner;
  }

  /** Registers step number index; show displays it. The anchor is where it points, or null. */
  void add(int index, Runnable show, Control anchor) {
    steps.put(index, show);
  }

  /** Closes the note and forgets the steps. */
  public void reset() {
    close();
    steps.clear();
    current = -1;
  }

  /** Ends the tour. */
  public void finish() {
    close();
    current = -1;
  }

  void showNote(int index, Control anchor, String title, String text) {
    close();
    current = index;
    if (owner.isDisposed()) {
      return;
    }
    note = new Shell(owner, SWT.TOOL | SWT.ON_TOP);
    note.setLayout(new GridLayout(1, false));
    Label head = new Label(note, SWT.NONE);
    head.setText(title);
    head.setFont(FontUtils.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, head.getDisplay()));
    Label body = new Label(note, SWT.WRAP);
    body.setText(text);
    GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
    data.widthHint = WidgetUtils.scale(300);
    body.setLayoutData(data);
    Composite buttons = new Composite(note, SWT.NONE);
    buttons.setLayout(new GridLayout(2, true));
    buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
    Integer next = steps.higherKey(index);
    Button close = new Button(buttons, SWT.PUSH);
    close.setText("Close");
    close.addListener(SWT.Selection, e -> finish());
    if (next != null) {
      Button forward = new Button(buttons, SWT.PUSH);
      forward.setText("Next");
      forward.addListener(SWT.Selection, e -> steps.get(next).run());
    }
    note.pack();
    Point size = note.getSize();
    Rectangle area = anchor != null && !anchor.isDisposed()
        ? anchor.getDisplay().map(anchor.getParent(), null, anchor.getBounds()) : owner.getBounds();
    int x = anchor != null ? area.x + Math.min(area.width, WidgetUtils.scale(40)) : area.x + (area.width - size.x) / 2;
    int y = anchor != null ? area.y + area.height : area.y + (area.height - size.y) / 2;
    note.setLocation(x, y);
    note.open();
  }

  /** Shows the current step again, for example after the window moved. */
  public void refresh() {
    if (current >= 0 && steps.containsKey(current)) {
      steps.get(current).run();
    }
  }

  private void close() {
    if (note != null && !note.isDisposed()) {
      note.dispose();
    }
    note = null;
  }
}
