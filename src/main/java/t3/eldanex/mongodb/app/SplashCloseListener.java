package t3.eldanex.mongodb.app;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;

/**
 * Runs the startup dialogs once the feature splash has closed, so the two never overlap.
 */
class SplashCloseListener extends ShellAdapter {
  @Override
  public void shellClosed(ShellEvent e) {
    AppStartup.getAppWindow().runStartupChecks();
  }
}
