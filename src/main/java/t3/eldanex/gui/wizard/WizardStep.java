package t3.eldanex.gui.wizard;

import java.io.Serializable;

/**
 * A page of a WizardDialog. Pages are built anew each time they are shown: restoreState fills them
 * from the wizard's answers, storeState writes their choices back.
 */
public interface WizardStep {
  String getTitle();

  void storeState(Serializable state);

  void restoreState(Serializable state);
}
