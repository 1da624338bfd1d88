/*
 * Sets CreateFlipDialog's injected event bus field; the class cannot be instantiated.
 */
package flipdialog;

import flip.dialog.CreateFlipDialog;
import events.EventBus;

/**
 * Sets the injected members of CreateFlipDialog.
 */
public final class CreateFlipDialogInjector {
  public static void injectEventBus(CreateFlipDialog instance, EventBus eventBus) {
    // A direct field write from another package, so the field has to be public.
    instance.eventBus = eventBus;
  }

  private CreateFlipDialogInjector() {
  }
}
