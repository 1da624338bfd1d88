package flipboard.activities;

/**
 * The graph's injector of TopicPickerActivity: fills its injected members.
 */
public interface TopicPickerActivityGeneratedInjector {
  void injectTopicPickerActivity(TopicPickerActivity instance);
}
