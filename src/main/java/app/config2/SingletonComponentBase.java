/*
 * Declares the singleton component type, which also serves as the application injector and the
 * cover subscribe source. AppComponentImpl extends it.
 */
package app.config2;

import app.section.cover.SectionCover;

import dagger.hilt.android.flags.FragmentGetContextFix;

import dagger.hilt.internal.GeneratedComponent;

public abstract class SingletonComponentBase implements FragmentGetContextFix.FragmentGetContextFixEntryPoint, dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
    GeneratedComponent, ApplicationInjector, SectionCover.CoverSubscribeSource {
}
