/*
 * Supplies a fixed string key for the view model map; the class cannot be instantiated.
 */
package gallenex;

/**
 * The key of GalleNexViewModel in the graph's view model map: its binary class name, as the view model
 * factory looks it up.
 */
public final class GalleNexViewModelKeyFactory {
  public static String provide() {
    // A literal, not read from the class, so it does not follow a rename.
    return "flipboard.galleNex.GalleNexViewModel";
  }

  private GalleNexViewModelKeyFactory() {
  }
}
