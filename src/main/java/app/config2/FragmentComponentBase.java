/*
 * Declares the fragment-level component type: Hilt's fragment component contracts plus six
 * injector interfaces, one per fragment or dialog type. AppComponent.FragmentCImpl extends it.
 */
package app.config2;

import commentary.CommentaryComposeBottomSheetGeneratedInjector;

import dagger.hilt.android.components.FragmentComponent;

import gallenex.GalleNexDialogGeneratedInjector;

import flipboard.gui.MagazineInfoDialogGeneratedInjector;

import flipdialog.CreateFlipDialogGeneratedInjector;

import dagger.hilt.internal.GeneratedComponent;

import settings.MagazineSubscriptionFragmentGeneratedInjector;
import settings.PushNotificationsFragmentGeneratedInjector;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

/**
 * FragmentCImpl answers the view-model factory entry point by delegating to its owning activity
 * component.
 */
public abstract class FragmentComponentBase implements CommentaryComposeBottomSheetGeneratedInjector, CreateFlipDialogGeneratedInjector, FragmentComponent,
    DefaultViewModelFactories.FragmentEntryPoint, GeneratedComponent, GalleNexDialogGeneratedInjector, MagazineInfoDialogGeneratedInjector, MagazineSubscriptionFragmentGeneratedInjector, PushNotificationsFragmentGeneratedInjector {
}
