/*
 * Supplies one constant string, used as a key in a view model map.
 */
package zenvevik;

/**
 * The key of MagazinePickerViewModel in the graph's view model map: its binary class name, as the view model
 * factory looks it up.
 */
public final class MagazinePickerViewModelKeyFactory {
  public static String provide() {
    // The same fixed class name is returned on every call.
    return "com.flipboard.flip_compose.viewmodel.MagazinePickerViewModel";
  }

  /**
   * The constructor is private, so the class is used only through its static method.
   */
  private MagazinePickerViewModelKeyFactory() {
  }
}
