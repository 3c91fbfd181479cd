package t3.eldanex.mongodb.app;

import t3.eldanex.gui.activation2.ActivationWizard;

/**
 * The activation wizard of the licence window. Opened at start without a licence, it offers to
 * close the program instead; opened on demand, or for a licensed free edition whose check is due,
 * it does not.
 */
class RemoveAllListener extends ActivationWizard {
  RemoveAllListener(boolean force, boolean restricted) {
    super(force || restricted);
  }
}
