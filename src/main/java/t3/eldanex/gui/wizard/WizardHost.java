package t3.eldanex.gui.wizard;

/**
 * What a wizard page tells its dialog.
 */
public interface WizardHost {
  /** The page's choices changed: the dialog reads them and updates its buttons. */
  void refresh();
}
