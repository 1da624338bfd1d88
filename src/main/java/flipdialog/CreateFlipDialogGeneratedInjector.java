/*
 * An interface the dependency graph implements to fill a CreateFlipDialog's injected members.
 */
package flipdialog;

import flip.dialog.CreateFlipDialog;

/**
 * The graph's injector of CreateFlipDialog: fills its injected members.
 */
public interface CreateFlipDialogGeneratedInjector {
  void injectCreateFlipDialog(CreateFlipDialog instance);
}
