package flipboard.activities;

/**
 * The graph's injector of RecommendedFollowActivity: fills its injected members.
 */
public interface RecommendedFollowActivityGeneratedInjector {
  void injectRecommendedFollowActivity(RecommendedFollowActivity instance);
}
