/*
 * Supplies a fixed string key; the private constructor keeps the class from being instantiated
 * outside it.
 */
package flipboard.gui.section;

/**
 * The key of FeedActionsViewModel in the graph's view model map: its binary class name, as the view model
 * factory looks it up.
 */
public final class FeedActionsViewModelKeyFactory {
  public static String provide() {
    return "flipboard.gui.section.FeedActionsViewModel";
  }

  private FeedActionsViewModelKeyFactory() {
  }
}
