package t3.eldanex.gui.wizard;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.setup.WizardStep;
import t3.utils.docking.WidgetUtils;

/**
 * A modal wizard over the steps between START and FINISH that apply to the context. It opens when
 * the result is first asked for; with no step to show it finishes at once.
 */
public class WizardDialog implements WizardHost {
  private final String title;
  private final Object context;
  private final Serializable data;
  private final List<WizardStep> steps;
  private WizardStep result;
  private int index;
  private boolean ran;
  private t3.eldanex.gui.wizard.WizardStep page;
  private Shell shell;
  private Composite holder;
  private Button back;
  private Button next;

  /**
   * @param context what the steps read to decide whether they apply and to build their pages
   * @param data the answers the pages fill in
   */
  public WizardDialog(String title, Object context, WizardStep start, Serializable data) {
    this.title = title;
    this.context = context;
    this.data = data;
    this.steps = Arrays.stream(WizardStep.values())
        .filter(s -> s.ordinal() > start.ordinal() && s != WizardStep.FINISH && s.isShown(context))
        .collect(Collectors.toList());
    this.result = start;
  }

  /** Opens the wizard if it has not run yet; FINISH when completed, else the step it was left at. */
  public WizardStep getResult() {
    if (!ran) {
      ran = true;
      run();
    }
    return result;
  }

  public Serializable getResultData() {
    return data;
  }

  private void run() {
    if (steps.isEmpty()) {
      result = WizardStep.FINISH;
      return;
    }
    Display display = Display.getCurrent();
    shell = new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
    shell.setText(title);
    shell.setLayout(new GridLayout());
    holder = new Composite(shell, SWT.NONE);
    holder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    Composite buttons = new Composite(shell, SWT.NONE);
    buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
    buttons.setLayout(new GridLayout(3, true));
    back = button(buttons, "< &Back", () -> show(index - 1));
    next = button(buttons, "&Next >", this::advance);
    button(buttons, "Cancel", shell::close);
    shell.setDefaultButton(next);
    show(0);
    shell.setSize(WidgetUtils.scale(720), WidgetUtils.scale(620));
    shell.open();
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
  }

  private Button button(Composite parent, String text, Runnable action) {
    Button b = new Button(parent, SWT.PUSH);
    b.setText(text);
    b.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    b.addListener(SWT.Selection, e -> action.run());
    return b;
  }

  private void advance() {
    if (index < steps.size() - 1) {
      show(index + 1);
    } else {
      page.storeState(data);
      result = WizardStep.FINISH;
      shell.close();
    }
  }

  private void show(int newIndex) {
    if (page != null) {
      page.storeState(data);
    }
    for (Control c : holder.getChildren()) {
      c.dispose();
    }
    index = newIndex;
    result = steps.get(index);
    Composite parent = new Composite(holder, SWT.NONE);
    page = result.createPage(context, parent, this);
    parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    page.restoreState(data);
    back.setEnabled(index > 0);
    next.setText(index == steps.size() - 1 ? "&Finish" : "&Next >");
    holder.layout(true, true);
    refresh();
  }

  @Override
  public void refresh() {
    if (page == null || next == null) {
      return;
    }
    page.storeState(data);
    next.setEnabled(result.isComplete(data));
  }
}
