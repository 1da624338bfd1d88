/*
 * Lets the dependency graph fill a MagazineInfoDialog's injected members.
 */
package flipboard.gui;

/**
 * The graph's injector of MagazineInfoDialog: fills its injected members.
 */
public interface MagazineInfoDialogGeneratedInjector {
  void injectMagazineInfoDialog(MagazineInfoDialog instance);
}
