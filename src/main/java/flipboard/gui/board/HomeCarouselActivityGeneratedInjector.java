/*
 * Declares the one method the graph calls to fill a HomeCarouselActivity.
 */
package flipboard.gui.board;

/**
 * The graph's injector of HomeCarouselActivity: fills its injected members.
 */
public interface HomeCarouselActivityGeneratedInjector {
  void injectHomeCarouselActivity(HomeCarouselActivity instance);
}
