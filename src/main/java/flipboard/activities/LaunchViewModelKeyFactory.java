package flipboard.activities;

/**
 * The key of LaunchViewModel in the graph's view model map: its binary class name, as the view model
 * factory looks it up.
 */
public final class LaunchViewModelKeyFactory {
  public static String provide() {
    return "flipboard.activities.LaunchViewModel";
  }

  private LaunchViewModelKeyFactory() {
  }
}
