package flipboard.activities;

/**
 * The graph's injector of SectionActivity: fills its injected members.
 */
public interface SectionActivityGeneratedInjector {
  void injectSectionActivity(SectionActivity instance);
}
