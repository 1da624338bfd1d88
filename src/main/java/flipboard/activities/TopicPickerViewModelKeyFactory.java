package flipboard.activities;

/**
 * The key of TopicPickerActivity.TopicPickerViewModel in the graph's view model map: its binary class name, as the view model
 * factory looks it up.
 */
public final class TopicPickerViewModelKeyFactory {
  public static String provide() {
    return "flipboard.activities.TopicPickerActivity$TopicPickerViewModel";
  }

  private TopicPickerViewModelKeyFactory() {
  }
}
