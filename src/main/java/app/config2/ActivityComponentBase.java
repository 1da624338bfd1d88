/*
 * Declares the activity-level component type as an abstract class. It combines Hilt's activity
 * component contracts, the view-model factory entry point and the fragment-builder entry point
 * with one injector interface for each of ten activity types. AppComponent.ActivityCImpl extends
 * it and supplies every one of those methods.
 */
package app.config2;

import com.flipboard.branch.BranchLaunchActivityGeneratedInjector;

import dagger.hilt.android.components.ActivityComponent;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

import flipboard.activities.AccountLoginActivityGeneratedInjector;
import flipboard.activities.FirstLaunchCoverActivityGeneratedInjector;
import flipboard.activities.FlipboardActivityGeneratedInjector;
import flipboard.activities.FlipboardLocalTvActivityGeneratedInjector;
import flipboard.activities.LaunchActivityGeneratedInjector;
import flipboard.activities.RecommendedFollowActivityGeneratedInjector;
import flipboard.activities.SectionActivityGeneratedInjector;
import flipboard.activities.TopicPickerActivityGeneratedInjector;
import flipboard.gui.board.HomeCarouselActivityGeneratedInjector;

import dagger.hilt.internal.GeneratedComponent;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

/**
 * The class adds no members of its own. Callers get an instance only from
 * ActivityCBuilder.build(), after an Activity has been set, and use it through the interfaces
 * listed here.
 */
public abstract class ActivityComponentBase implements BranchLaunchActivityGeneratedInjector, ActivityComponent,
    DefaultViewModelFactories.ActivityEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, GeneratedComponent, AccountLoginActivityGeneratedInjector,
    FirstLaunchCoverActivityGeneratedInjector, FlipboardActivityGeneratedInjector, FlipboardLocalTvActivityGeneratedInjector, LaunchActivityGeneratedInjector, RecommendedFollowActivityGeneratedInjector, SectionActivityGeneratedInjector,
    TopicPickerActivityGeneratedInjector, HomeCarouselActivityGeneratedInjector {
}
