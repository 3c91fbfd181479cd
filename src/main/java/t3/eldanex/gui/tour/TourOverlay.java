/*
 * Keeps one aggregation-editor tour in a static field; start resets any earlier one before
 * replacing it. Steps 1 to 4 each show a fixed note beside the given control, and a note's Next
 * button runs whichever runnable addStep registered under the next higher number, so it appears
 * only when such a step exists.
 */
package t3.eldanex.gui.tour;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * The feature tour of the aggregation editor.
 */
public final class TourOverlay extends GuideWindow {
  private static TourOverlay instance;

  private TourOverlay(Shell owner) {
    super(owner);
  }

  public static void start(Shell owner) {
    if (instance != null) {
      instance.reset();
    }
    instance = new TourOverlay(owner);
  }

  public static TourOverlay getInstance() {
    // Null until start has been called once.
    return instance;
  }

  public void addStep(int index, Runnable show, Control anchor) {
    add(index, show, anchor);
  }

  public void highlightStageOperator(Control operator) {
    showNote(1, operator, "Stage operator", "Choose the operator of the selected pipeline stage.");
  }

  public void highlightStageSpec(Control spec) {
    showNote(2, spec, "Stage specification", "Write the stage's body; its input and output documents show beside it.");
  }

  public void highlightTabs(Control tabs) {
    showNote(3, tabs, "Pipeline and results", "Switch between the whole pipeline, the stage output and the query code.");
  }

  public void highlightToolBar(Control toolBar) {
    showNote(4, toolBar, "Run, save and export", "Run the full pipeline, save it, or export its results from the toolbar.");
  }
}
