/*
 * Declares the single inject method the dependency graph exposes for CommentaryComposeBottomSheet.
 */
package commentary;

import app.commentary.CommentaryComposeBottomSheet;

/**
 * The graph's injector of CommentaryComposeBottomSheet: fills its injected members.
 */
public interface CommentaryComposeBottomSheetGeneratedInjector {
  void injectCommentaryComposeBottomSheet(CommentaryComposeBottomSheet instance);
}
