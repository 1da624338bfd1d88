/*
 * The key is a literal, so it must be kept equal to the class's binary name by hand.
 */
package mentions;

/**
 * The key of MentionsViewModel in the graph's view model map: its binary class name, as the view model
 * factory looks it up.
 */
public final class MentionsViewModelKeyFactory {
  public static String provide() {
    return "com.flipboard.mentions.MentionsViewModel";
  }

  private MentionsViewModelKeyFactory() {
  }
}
