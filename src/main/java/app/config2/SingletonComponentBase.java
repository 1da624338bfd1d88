package app.config2;

import app.section.cover.SectionCover;

import flags.FragmentGetContextFix;

import generated.GeneratedComponent;

/**
 * Base for the app-wide component. It also serves the application injector and SectionCover's
 * subscription source.
 */
public abstract class SingletonComponentBase implements FragmentGetContextFix.FragmentGetContextFixEntryPoint, dagger.hilt.android.internal.managers.b_2.b_3,
    GeneratedComponent, ApplicationInjector, SectionCover.CoverSubscribeSource {
}
