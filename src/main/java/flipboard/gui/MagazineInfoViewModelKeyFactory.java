/*
 * A static holder for one constant string key; the private constructor leaves provide() as its
 * only use.
 */
package flipboard.gui;

/**
 * The key of MagazineInfoViewModel in the graph's view model map: its binary class name, as the view model
 * factory looks it up.
 */
public final class MagazineInfoViewModelKeyFactory {
  public static String provide() {
    return "flipboard.gui.MagazineInfoViewModel";
  }

  private MagazineInfoViewModelKeyFactory() {
  }
}
