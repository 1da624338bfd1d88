/*
 * A static provider with a private constructor, so it is never instantiated; provide() always
 * returns the same constant string.
 */
package flipboard.activities;

/**
 * The key of FirstLaunchCoverViewModel in the graph's view model map: its binary class name, as the view model
 * factory looks it up.
 */
public final class FirstLaunchCoverViewModelKeyFactory {
  public static String provide() {
    return "flipboard.activities.FirstLaunchCoverViewModel";
  }

  private FirstLaunchCoverViewModelKeyFactory() {
  }
}
