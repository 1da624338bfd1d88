/*
 * An interface the dependency graph implements to fill a GalleNexDialog's injected members.
 */
package gallenex;

import app.gallenex.GalleNexDialog;

/**
 * The graph's injector of GalleNexDialog: fills its injected members.
 */
public interface GalleNexDialogGeneratedInjector {
  void injectGalleNexDialog(GalleNexDialog instance);
}
