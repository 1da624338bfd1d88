/*
 * Writes the injected eventBus straight into a CommentaryComposeBottomSheet's field, for the
 * graph's injector to call.
 */
package commentary;

import app.commentary.CommentaryComposeBottomSheet;
import events.EventBus;

/**
 * Sets the injected members of CommentaryComposeBottomSheet.
 */
public final class CommentaryComposeBottomSheetInjector {
  public static void injectEventBus(CommentaryComposeBottomSheet instance, EventBus eventBus) {
    instance.eventBus = eventBus;
  }

  /**
   * Holds static methods only and is never instantiated.
   */
  private CommentaryComposeBottomSheetInjector() {
  }
}
