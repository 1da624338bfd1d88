/*
 * Gives a fixed map key. The `$` marks HomeViewModel as nested in HomeCarouselActivity, so the
 * string must change if either class is renamed or moved.
 */
package flipboard.gui.board;

/**
 * The key of HomeCarouselActivity.HomeViewModel in the graph's view model map: its binary class name, as the view model
 * factory looks it up.
 */
public final class HomeViewModelKeyFactory {
  public static String provide() {
    return "flipboard.gui.board.HomeCarouselActivity$HomeViewModel";
  }

  private HomeViewModelKeyFactory() {
  }
}
