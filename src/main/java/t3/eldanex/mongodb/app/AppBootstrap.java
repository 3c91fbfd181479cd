package t3.eldanex.mongodb.app;

import org.pmw.tinylog.Logger;

/**
 * First step of the start: records the runtime the program runs on, and logs failures of threads
 * that no other handler catches until AppStartup installs its own handler.
 */
public final class AppBootstrap {
  private AppBootstrap() {
  }

  public static void init() {
    Logger.info("Starting on Java {} ({}), {} {} {}", System.getProperty("java.version"), System.getProperty("java.vendor"),
        System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"));
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> Logger.error(e, "Uncaught exception on thread {}", t.getName()));
  }
}
