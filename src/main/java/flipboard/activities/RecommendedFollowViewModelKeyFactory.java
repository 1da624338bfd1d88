package flipboard.activities;

/**
 * The key of RecommendedFollowViewModel in the graph's view model map: its binary class name, as the view model
 * factory looks it up.
 */
public final class RecommendedFollowViewModelKeyFactory {
  public static String provide() {
    return "flipboard.activities.RecommendedFollowViewModel";
  }

  private RecommendedFollowViewModelKeyFactory() {
  }
}
