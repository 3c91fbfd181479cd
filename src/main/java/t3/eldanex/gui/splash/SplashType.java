package t3.eldanex.gui.splash;

/**
 * What a splash window presents.
 */
public enum SplashType {
  /** The feature gallery: every feature with the edition that brings it. */
  FEATURES("Feature Gallery");

  private final String title;

  SplashType(String title) {
    this.title = title;
  }

  public String getTitle() {
    return title;
  }
}
