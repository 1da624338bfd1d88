package flipboard.activities;

/**
 * The key of SectionFeedViewModel in the graph's view model map: its binary class name, as the view model
 * factory looks it up.
 */
public final class SectionFeedViewModelKeyFactory {
  public static String provide() {
    return "flipboard.activities.SectionFeedViewModel";
  }

  private SectionFeedViewModelKeyFactory() {
  }
}
