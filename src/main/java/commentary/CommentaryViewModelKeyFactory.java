/*
 * Supplies the constant string under which CommentaryViewModel is registered.
 */
package commentary;

/**
 * The key of CommentaryViewModel in the graph's view model map: its binary class name, as the view model
 * factory looks it up.
 */
public final class CommentaryViewModelKeyFactory {
  public static String provide() {
    return "com.flipboard.commentary.CommentaryViewModel";
  }

  /**
   * Never instantiated; provide is static.
   */
  private CommentaryViewModelKeyFactory() {
  }
}
