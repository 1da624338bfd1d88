/*
 * Builds the Hilt component tree the app injects from. A singleton component sits at the root;
 * retained components are created from it, activity components from those, and fragment and
 * view-model components from an activity. Each child keeps references to its ancestors, so every
 * level reaches the same singleton providers held in AppComponentImpl. Singletons are built lazily
 * by DoubleCheck-wrapped SwitchingProviders, each dispatching on an integer id to one construction
 * rule, while view models are built anew on every request. Control starts at
 * builder().appModule(...).build(), and nothing is constructed until some provider's get() runs
 * and resolves its dependencies recursively.
 */
package app.config2;

import app.user.id.UserRepository;
import account.UserRepositoryFactory;
import app.user.id.UserIdentity;
import account.UserSessionFactory;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import app.flap.FlapService;
import api.ApiClientFactory;
import api.ApiInterceptorFactory;
import api.ApiModule;

import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;

import com.flipboard.branch.BranchEnvironment;
import com.flipboard.branch.BranchLaunchActivity;
import com.flipboard.branch.BranchRepository;
import com.flipboard.branch.BranchRepositoryFactory;
import com.flipboard.branch.BranchUrlCallbackFactory;
import com.flipboard.branch.BranchViewModel;
import com.flipboard.branch.BranchViewModelKeyFactory;
import com.flipboard.commentary.CommentaryViewModel;
import com.flipboard.data.models.BranchProperties;
import com.flipboard.flip_compose.viewmodel.CreateFlipViewModel;
import com.flipboard.flip_compose.viewmodel.MagazinePickerViewModel;
import com.flipboard.mentions.MentionsViewModel;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import app.commentary.CommentaryComposeBottomSheet;
import commentary.CommentaryComposeBottomSheetInjector;
import app.commentary.CommentaryRepository;
import commentary.CommentaryRepositoryFactory;
import commentary.CommentaryViewModelKeyFactory;

import app.config.AppConfigProvider;
import app.config.DisplayRepository;
import config.DisplayRepositoryFactory;
import app.config.DisplayRepositoryImpl;
import config.DisplayRepositoryImplFactory;
import app.config.LocaleRepository;
import config.LocaleRepositoryFactory;
import app.config.LocaleRepositoryImpl;
import config.LocaleRepositoryImplFactory;
import app.config.ServerConfig;
import app.config.UserAgentProvider;
import config.UserAgentProviderFactory;

import retrofit2.Converter;

import kotlin.Unit;

import app.gallenex.GalleNexDialog;
import gallenex.GalleNexViewModelKeyFactory;

import eventbus.EventBusFactory;

import events.EventBus;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.AccountLoginViewModelFactory;
import flipboard.activities.AccountLoginViewModelKeyFactory;
import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.activities.FirstLaunchCoverViewModel;
import flipboard.activities.FirstLaunchCoverViewModelKeyFactory;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardLocalTvActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.LaunchViewModel;
import flipboard.activities.LaunchViewModelKeyFactory;
import flipboard.activities.RecommendedFollowActivity;
import flipboard.activities.RecommendedFollowViewModel;
import flipboard.activities.RecommendedFollowViewModelKeyFactory;
import flipboard.activities.SectionActivity;
import flipboard.activities.SectionFeedViewModel;
import flipboard.activities.SectionFeedViewModelKeyFactory;
import flipboard.activities.TopicPickerActivity;
import flipboard.activities.TopicPickerViewModelFactory;
import flipboard.activities.TopicPickerViewModelKeyFactory;
import flipboard.app.FlipboardApplication;
import flipboard.galleNex.GalleNexViewModel;
import flipboard.gui.MagazineInfoDialog;
import flipboard.gui.MagazineInfoViewModel;
import flipboard.gui.MagazineInfoViewModelKeyFactory;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.board.HomeViewModelKeyFactory;
import flipboard.gui.section.FeedActionsViewModel;
import flipboard.gui.section.FeedActionsViewModelKeyFactory;
import flipboard.service.FlipboardManager;

import zenvevik.CreateFlipViewModelKeyFactory;
import zenvevik.MagazinePickerViewModelKeyFactory;

import flip.dialog.CreateFlipDialog;
import flipdialog.CreateFlipDialogInjector;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import okhttp3.OkHttpClient;
import okhttp3.Interceptor;

import javax.inject.Provider;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import java.util.List;
import java.util.Map;
import java.util.Set;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;

import magazine.MagazineRepository;
import magazine.MagazineRepositoryCreator;
import magazine.MagazineRepositoryFactory;

import mapper.MagazineMapper;

import app.mentions.MentionsRepository;
import mentions.MentionsRepositoryFactory;
import mentions.MentionsViewModelKeyFactory;

import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.hilt.android.internal.modules.ApplicationContextModule;

import network.ConverterFactories;
import network.HeaderInterceptorFactory;
import network.HttpClientFactory;
import network.InterceptorsFactory;
import network.NetworkInterceptorsFactory;
import network.NetworkSetupFactory;

import prefs.DisplayPreferencesFactory;
import prefs.PreferencesFactory;
import prefs.UserPreferencesFactory;

import app.settings.MagazineSubscriptionFragment;
import settings.MagazineSubscriptionFragmentInjector;
import app.settings.PushNotificationsFragment;
import settings.PushNotificationsFragmentInjector;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;

/**
 * Holds no state. It only groups the builder with the private component and builder classes that
 * form the graph.
 */
public final class AppComponent {
  /**
   * Returns a fresh builder on each call. appModule must be set on it before build().
   */
  public static AppComponentBuilder builder() {
    return new AppComponentBuilder();
  }

  public static final class AppComponentBuilder {
    /**
     * Required input. build() fails without it, and every rule that needs the application context
     * reads it from this module.
     */
    private ApplicationContextModule appModule;

    /**
     * Optional input. build() substitutes a new ApiModule when this is null, and the API client
     * and interceptor factories receive it as their first argument.
     */
    private ApiModule serviceModule;

    /**
     * Optional input. build() substitutes a new instance when this is null, and only singleton
     * case 5 passes it on when creating the magazine repository.
     */
    private MagazineRepositoryFactory repositoryModule;

    public AppComponentBuilder appModule(ApplicationContextModule appModule) {
      // Preconditions.checkNotNull throws NullPointerException immediately, so a null module fails
      // here rather than later inside build().
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    /**
     * Each call creates a separate singleton component with its own cached instances. Two builds
     * on the same builder share only the module objects, because the defaults filled in by the
     * first call stay in the fields.
     */
    public SingletonComponentBase build() {
      // Throws IllegalStateException when appModule() was never called on this builder.
      Preconditions.checkBuilderRequirement(appModule, ApplicationContextModule.class);
      // Nothing in this builder sets serviceModule or repositoryModule, so on a first build() both
      // are always filled with new defaults.
      if (serviceModule == null) {
        this.serviceModule = new ApiModule();
      }
      if (repositoryModule == null) {
        this.repositoryModule = new MagazineRepositoryFactory();
      }
      return new AppComponentImpl(appModule, serviceModule, repositoryModule);
    }

    private AppComponentBuilder() {
    }
  }

  /**
   * Creates retained components for AppComponentImpl.retainedComponentBuilder(). It needs no
   * inputs, so build() can be called straight away.
   */
  private static final class ActivityRetainedCBuilder implements ActivityRetainedComponentBuilder {
    private final AppComponentImpl appComponent;

    @Override
    public ActivityRetainedComponentBase build() {
      // Each build() returns a new retained component with its own lifecycle provider. The only
      // thing it shares with other retained components is the singleton component.
      return new ActivityRetainedComponentImpl(appComponent);
    }

    private ActivityRetainedCBuilder(AppComponentImpl appComponent) {
      this.appComponent = appComponent;
    }
  }

  /**
   * Builder for activity components. The activity is the one input that must be set before
   * build().
   */
  private static final class ActivityCBuilder implements ActivityComponentBuilder {
    private final AppComponentImpl appComponent;

    private final ActivityRetainedComponentImpl activityRetainedImpl;

    /**
     * Must be set before build(). It is set through activity(), which rejects null with
     * NullPointerException.
     */
    private Activity activity;

    @Override
    public ActivityCBuilder activity(Activity activity) {
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public ActivityComponentBase build() {
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      // The new component shares this builder's singleton and retained components, so every
      // activity component built from one retained component sees that component's single
      // lifecycle.
      return new ActivityCImpl(appComponent, activityRetainedImpl, activity);
    }

    private ActivityCBuilder(AppComponentImpl appComponent,
        ActivityRetainedComponentImpl activityRetainedImpl) {
      this.appComponent = appComponent;
      this.activityRetainedImpl = activityRetainedImpl;
    }
  }

  /**
   * Builder for fragment components. It carries all three ancestor components so that the fragment
   * component can hand view-model factory requests to its activity component.
   */
  private static final class FragmentCBuilder implements FragmentComponentBuilder {
    private final AppComponentImpl appComponent;

    private final ActivityRetainedComponentImpl activityRetainedImpl;

    private final ActivityCImpl activityCImpl;

    private Fragment fragment;

    @Override
    public FragmentCBuilder fragment(Fragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    @Override
    public FragmentComponentBase build() {
      // Throws IllegalStateException if fragment() was not called first.
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentCImpl(appComponent, activityRetainedImpl, activityCImpl, fragment);
    }

    private FragmentCBuilder(AppComponentImpl appComponent,
        ActivityRetainedComponentImpl activityRetainedImpl, ActivityCImpl activityCImpl) {
      this.appComponent = appComponent;
      this.activityRetainedImpl = activityRetainedImpl;
      this.activityCImpl = activityCImpl;
    }
  }

  /**
   * Builder for view-model components. ActivityCImpl creates a new one every time it builds a
   * view-model factory.
   */
  private static final class ViewModelCBuilder implements ViewModelComponentBuilder {
    private final AppComponentImpl appComponent;

    private final ActivityRetainedComponentImpl activityRetainedImpl;

    /**
     * Must be set before build(). It is set through savedStateHandle(), which rejects null.
     */
    private SavedStateHandle savedStateHandle;

    /**
     * Must be set before build(). It is set through viewModelLifecycle(), which rejects null.
     */
    private ViewModelLifecycle viewModelLifecycle;

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle savedStateHandle) {
      this.savedStateHandle = Preconditions.checkNotNull(savedStateHandle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    /**
     * Both inputs must be set, in either order. Each missing one makes build() throw
     * IllegalStateException, and the SavedStateHandle check runs first.
     */
    @Override
    public ViewModelComponentBase build() {
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      return new ViewModelCImpl(appComponent, activityRetainedImpl, savedStateHandle, viewModelLifecycle);
    }

    private ViewModelCBuilder(AppComponentImpl appComponent,
        ActivityRetainedComponentImpl activityRetainedImpl) {
      this.appComponent = appComponent;
      this.activityRetainedImpl = activityRetainedImpl;
    }
  }

  /**
   * One instance per ViewModelCBuilder.build(). It holds fifteen providers, one per view-model
   * class, and exposes them as a map keyed by class name.
   */
  private static final class ViewModelCImpl extends ViewModelComponentBase {
    private final AppComponentImpl appComponent;

    private final ActivityRetainedComponentImpl activityRetainedImpl;

    /**
     * Self-reference handed to each SwitchingProvider. The provider class is static, so the
     * component has to be passed in explicitly.
     */
    private final ViewModelCImpl viewModelCImpl = this;

    /**
     * Raw type, like topicPickerViewModel below. Both of those ids construct their view model
     * through a newInstance factory rather than a constructor.
     */
    private Provider accountLoginViewModel;

    private Provider<BranchViewModel> branchViewModel;

    private Provider<CommentaryViewModel> commentaryViewModel;

    private Provider<CreateFlipViewModel> createFlipViewModel;

    private Provider<GalleNexViewModel> galleNexViewModel;

    private Provider<FeedActionsViewModel> feedActionsViewModel;

    private Provider<FirstLaunchCoverViewModel> firstLaunchCoverViewModel;

    private Provider<HomeCarouselActivity.HomeViewModel> homeCarouselViewModel;

    private Provider<LaunchViewModel> launchViewModel;

    private Provider<MagazineInfoViewModel> magazineInfoViewModel;

    private Provider<MagazinePickerViewModel> magazinePickerViewModel;

    private Provider<MentionsViewModel> mentionsViewModel;

    private Provider<RecommendedFollowViewModel> recommendedFollowViewModel;

    private Provider<SectionFeedViewModel> sectionFeedViewModel;

    private Provider topicPickerViewModel;

    private ViewModelCImpl(AppComponentImpl appComponent,
        ActivityRetainedComponentImpl activityRetainedImpl, SavedStateHandle savedStateHandleParam,
        ViewModelLifecycle viewModelLifecycleParam) {
      this.appComponent = appComponent;
      this.activityRetainedImpl = activityRetainedImpl;

      // initialize runs inside the constructor, so all fifteen providers exist before
      // getHiltViewModelMap can be called.
      initialize(savedStateHandleParam, viewModelLifecycleParam);

    }

    /**
     * Each id below is the case number that SwitchingProvider.get() switches on. If an id here is
     * changed without changing its case, one field serves another view model, and the unchecked
     * cast fails with ClassCastException only where the value is used.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandle savedStateHandleParam,
        final ViewModelLifecycle viewModelLifecycleParam) {
      this.accountLoginViewModel = new SwitchingProvider(appComponent, activityRetainedImpl, viewModelCImpl, 0);
      this.branchViewModel = new SwitchingProvider(appComponent, activityRetainedImpl, viewModelCImpl, 1);
      this.commentaryViewModel = new SwitchingProvider(appComponent, activityRetainedImpl, viewModelCImpl, 2);
      this.createFlipViewModel = new SwitchingProvider(appComponent, activityRetainedImpl, viewModelCImpl, 3);
      this.galleNexViewModel = new SwitchingProvider(appComponent, activityRetainedImpl, viewModelCImpl, 4);
      this.feedActionsViewModel = new SwitchingProvider(appComponent, activityRetainedImpl, viewModelCImpl, 5);
      this.firstLaunchCoverViewModel = new SwitchingProvider(appComponent, activityRetainedImpl, viewModelCImpl, 6);
      this.homeCarouselViewModel = new SwitchingProvider(appComponent, activityRetainedImpl, viewModelCImpl, 7);
      this.launchViewModel = new SwitchingProvider(appComponent, activityRetainedImpl, viewModelCImpl, 8);
      this.magazineInfoViewModel = new SwitchingProvider(appComponent, activityRetainedImpl, viewModelCImpl, 9);
      this.magazinePickerViewModel = new SwitchingProvider(appComponent, activityRetainedImpl, viewModelCImpl, 10);
      this.mentionsViewModel = new SwitchingProvider(appComponent, activityRetainedImpl, viewModelCImpl, 11);
      this.recommendedFollowViewModel = new SwitchingProvider(appComponent, activityRetainedImpl, viewModelCImpl, 12);
      this.sectionFeedViewModel = new SwitchingProvider(appComponent, activityRetainedImpl, viewModelCImpl, 13);
      this.topicPickerViewModel = new SwitchingProvider(appComponent, activityRetainedImpl, viewModelCImpl, 14);
    }

    /**
     * Builds a new immutable map on every call. Keys are binary class names, with '$' marking
     * nested classes, for example AccountLoginActivity$AccountLoginViewModel for id 0.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Provider<ViewModel>> getHiltViewModelMap() {
      // Guava's builder throws IllegalArgumentException at build() if two put calls share a key.
      // The expected size of 15 only presizes storage and does not limit the number of entries.
      // Each provider is cast to raw Provider so it fits the Provider<ViewModel> value type.
      return ImmutableMap.<String, Provider<ViewModel>>builderWithExpectedSize(15).put("flipboard.activities.AccountLoginActivity$AccountLoginViewModel", ((Provider)(accountLoginViewModel))).put("com.flipboard.branch.BranchViewModel", ((Provider)(branchViewModel))).put("com.flipboard.commentary.CommentaryViewModel", ((Provider)(commentaryViewModel))).put("com.flipboard.flip_compose.viewmodel.CreateFlipViewModel", ((Provider)(createFlipViewModel))).put("flipboard.galleNex.GalleNexViewModel", ((Provider)(galleNexViewModel))).put("flipboard.gui.section.FeedActionsViewModel", ((Provider)(feedActionsViewModel))).put("flipboard.activities.FirstLaunchCoverViewModel", ((Provider)(firstLaunchCoverViewModel))).put("flipboard.gui.board.HomeCarouselActivity$HomeViewModel", ((Provider)(homeCarouselViewModel))).put("flipboard.activities.LaunchViewModel", ((Provider)(launchViewModel))).put("flipboard.gui.MagazineInfoViewModel", ((Provider)(magazineInfoViewModel))).put("com.flipboard.flip_compose.viewmodel.MagazinePickerViewModel", ((Provider)(magazinePickerViewModel))).put("com.flipboard.mentions.MentionsViewModel", ((Provider)(mentionsViewModel))).put("flipboard.activities.RecommendedFollowViewModel", ((Provider)(recommendedFollowViewModel))).put("flipboard.activities.SectionFeedViewModel", ((Provider)(sectionFeedViewModel))).put("flipboard.activities.TopicPickerActivity$TopicPickerViewModel", ((Provider)(topicPickerViewModel))).build();
    }

    /**
     * Dispatches on id to construct one view model. There is no caching here, so every get()
     * returns a new instance.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final AppComponentImpl appComponent;

      private final ActivityRetainedComponentImpl activityRetainedImpl;

      private final ViewModelCImpl viewModelCImpl;

      /**
       * Fixed at construction; valid values are 0 to 14.
       */
      private final int id;

      SwitchingProvider(AppComponentImpl appComponent,
          ActivityRetainedComponentImpl activityRetainedImpl, ViewModelCImpl viewModelCImpl,
          int id) {
        this.appComponent = appComponent;
        this.activityRetainedImpl = activityRetainedImpl;
        this.viewModelCImpl = viewModelCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // Dependencies come from the singleton component's cached providers, so view models of the
        // same kind are distinct objects that share those singletons. Ids 0, 6, 7, 12 and 14 need
        // only the singleton repository from case 2.
        switch (id) {
          case 0:
          // flipboard.activities.AccountLoginActivity$AccountLoginViewModel
          return (T) AccountLoginViewModelFactory.newInstance((BranchRepository)appComponent.provideBranchRepositoryProvider.get());

          // linkFactory() wraps the application context in a new function on every call, so each
          // view model of this type receives its own function.
          case 1:
          // com.flipboard.branch.BranchViewModel 
          return (T) new BranchViewModel(((BranchRepository)appComponent.provideBranchRepositoryProvider.get()), ((BranchEnvironment)appComponent.branchEnvironmentProvider.get()), (appComponent.linkFactory()), BranchViewModelOptionsFactory.provide());

          // Two different string suppliers are passed: appComponent.stringSupplier() is built from
          // the application context, and StringSupplierFactory reads one from AppProviders. All
          // the static factory calls run again on every get().
          case 2:
          // com.flipboard.commentary.CommentaryViewModel 
          return (T) new CommentaryViewModel(((CommentaryRepository)appComponent.commentaryServiceProvider.get()), ((UserRepository)appComponent.providerAccountRepositoryProvider.get()), ComposerDependencyFactory.provide(), (appComponent.stringSupplier()), CommentaryActionsFactory.provide(), SharedActionsFactory.provide(), BooleanMapFactory.provideBooleanMap(), CommentaryFormatterFactory.provide(), CommentaryNavigatorFactory.provide(), CommentaryReporterFactory.provide(), UsageEventFactory.provideUsageEventFactory(), StringSupplierFactory.provideStringSupplier());

          // buildServiceGraph() runs on every get(), so each view model of this type gets its own
          // service object and interceptors on top of the shared OkHttpClient.
          case 3:
          // com.flipboard.flip_compose.viewmodel.CreateFlipViewModel 
          return (T) new CreateFlipViewModel(appComponent.buildServiceGraph(), (appComponent.stringSupplier()), ComposerDependencyFactory.provide(), ((UserIdentity)appComponent.providerDraftServiceProvider.get()), CreateFlipOptionsFactory.provide());

          // iconFactory() and stringSupplier() each wrap the application context in a new function
          // per call.
          case 4:
          // flipboard.galleNex.GalleNexViewModel 
          return (T) new GalleNexViewModel((appComponent.stringSupplier()), ComposerDependencyFactory.provide(), (appComponent.iconFactory()));

          case 5:
          // flipboard.gui.section.FeedActionsViewModel 
          return (T) new FeedActionsViewModel();

          case 6:
          // flipboard.activities.FirstLaunchCoverViewModel 
          return (T) new FirstLaunchCoverViewModel(((BranchRepository)appComponent.provideBranchRepositoryProvider.get()));

          case 7:
          // flipboard.gui.board.HomeCarouselActivity$HomeViewModel 
          return (T) new HomeCarouselActivity.HomeViewModel(((BranchRepository)appComponent.provideBranchRepositoryProvider.get()));

          case 8:
          // flipboard.activities.LaunchViewModel 
          return (T) new LaunchViewModel(((BranchRepository)appComponent.provideBranchRepositoryProvider.get()), ((BranchEnvironment)appComponent.branchEnvironmentProvider.get()));

          // Combines two singletons, the mapper from case 21 and the repository from case 5. If
          // case 5 has not been built yet, the first get() here also builds the whole network
          // graph behind it.
          case 9:
          // flipboard.gui.MagazineInfoViewModel 
          return (T) new MagazineInfoViewModel(((MagazineMapper)appComponent.provideMagazineMapperProvider.get()), ((MagazineRepository)appComponent.appRepositoryProvider.get()), SharedActionsFactory.provide());

          // Like id 3, this builds a new service graph per get(). It also reads singleton case 16,
          // which itself depends on singleton case 3.
          case 10:
          // com.flipboard.flip_compose.viewmodel.MagazinePickerViewModel 
          return (T) new MagazinePickerViewModel(appComponent.buildServiceGraph(), MagazinePickerOptionsFactory.provide(), MagazinePickerActionsFactory.provide(), ((UserIdentity)appComponent.providerDraftServiceProvider.get()));

          case 11:
          // com.flipboard.mentions.MentionsViewModel 
          return (T) new MentionsViewModel(((MentionsRepository)appComponent.mentionsServiceProvider.get()));

          case 12:
          // flipboard.activities.RecommendedFollowViewModel 
          return (T) new RecommendedFollowViewModel(((BranchRepository)appComponent.provideBranchRepositoryProvider.get()));

          // The manager from singleton case 0 pulls in singleton cases 1 to 4 the first time it is
          // constructed.
          case 13:
          // flipboard.activities.SectionFeedViewModel 
          return (T) new SectionFeedViewModel(((BranchRepository)appComponent.provideBranchRepositoryProvider.get()), ((FlipboardManager)appComponent.providerFeedServiceProvider.get()));

          case 14:
          // flipboard.activities.TopicPickerActivity$TopicPickerViewModel 
          return (T) TopicPickerViewModelFactory.newInstance(((BranchRepository)appComponent.provideBranchRepositoryProvider.get()));

          // Reached only when a provider was created with an id outside 0 to 14. The
          // AssertionError surfaces that mistake at the first get().
          default:
          throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Activity component. It injects no members into any of its ten activity types, and its real
   * work is supplying view-model factories and fragment components.
   */
  private static final class ActivityCImpl extends ActivityComponentBase {
    private final AppComponentImpl appComponent;

    private final ActivityRetainedComponentImpl activityRetainedImpl;

    /**
     * Self-reference passed to FragmentCBuilder, so that fragment components can delegate back to
     * this activity component.
     */
    private final ActivityCImpl activityCImpl = this;

    private ActivityCImpl(AppComponentImpl appComponent,
        ActivityRetainedComponentImpl activityRetainedImpl, Activity activityParam) {
      this.appComponent = appComponent;
      this.activityRetainedImpl = activityRetainedImpl;


    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Each call builds a new factory from the current key set and a fresh ViewModelCBuilder.
      // Every view model created through that factory therefore gets a new ViewModelCImpl tied to
      // this activity's retained component.
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(viewModelKeys(), new ViewModelCBuilder(appComponent, activityRetainedImpl));
    }

    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      // Each call returns a new builder. Every fragment component built from it keeps this
      // activity component as its parent.
      return new FragmentCBuilder(appComponent, activityRetainedImpl, activityCImpl);
    }

    /**
     * Empty, like the other nine activity inject methods below: these activity types receive no
     * fields from this component.
     */
    @Override
    public void injectHomeCarouselActivity(HomeCarouselActivity arg0) {
    }

    @Override
    public void injectBranchLaunchActivity(BranchLaunchActivity arg0) {
    }

    @Override
    public void injectTopicPickerActivity(TopicPickerActivity arg0) {
    }

    @Override
    public void injectFirstLaunchCoverActivity(FirstLaunchCoverActivity arg0) {
    }

    @Override
    public void injectSectionActivity(SectionActivity arg0) {
    }

    @Override
    public void injectFlipboardLocalTvActivity(FlipboardLocalTvActivity arg0) {
    }

    @Override
    public void injectFlipboardActivity(FlipboardActivity arg0) {
    }

    @Override
    public void injectAccountLoginActivity(AccountLoginActivity arg0) {
    }

    @Override
    public void injectLaunchActivity(LaunchActivity arg0) {
    }

    @Override
    public void injectRecommendedFollowActivity(RecommendedFollowActivity arg0) {
    }

    /**
     * Names of the view models this activity's factory may create. Each key factory supplies one
     * string, one per view-model id in ViewModelCImpl.
     */
    public Set<String> viewModelKeys() {
      // Guava's of(e1, ..., e6, others...) overload takes the first six keys singly and the
      // remaining nine as an array. Duplicate strings are dropped without error, so two factories
      // returning the same name would shrink the set.
      return ImmutableSet.of(AccountLoginViewModelKeyFactory.provide(), BranchViewModelKeyFactory.provide(), CommentaryViewModelKeyFactory.provide(), CreateFlipViewModelKeyFactory.provide(), GalleNexViewModelKeyFactory.provide(), FeedActionsViewModelKeyFactory.provide(), new String[]{FirstLaunchCoverViewModelKeyFactory.provide(), HomeViewModelKeyFactory.provide(), LaunchViewModelKeyFactory.provide(), MagazineInfoViewModelKeyFactory.provide(), MagazinePickerViewModelKeyFactory.provide(), MentionsViewModelKeyFactory.provide(), RecommendedFollowViewModelKeyFactory.provide(), SectionFeedViewModelKeyFactory.provide(), TopicPickerViewModelKeyFactory.provide()});
    }
  }

  /**
   * Fragment component. Four of its six inject methods each set one singleton from
   * AppComponentImpl on the fragment, and the other two do nothing.
   */
  private static final class FragmentCImpl extends FragmentComponentBase {
    private final AppComponentImpl appComponent;

    private final ActivityRetainedComponentImpl activityRetainedImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl = this;

    private FragmentCImpl(AppComponentImpl appComponent,
        ActivityRetainedComponentImpl activityRetainedImpl, ActivityCImpl activityCImpl,
        Fragment fragmentParam) {
      this.appComponent = appComponent;
      this.activityRetainedImpl = activityRetainedImpl;
      this.activityCImpl = activityCImpl;


    }

    /**
     * Fragments reuse their activity's factory, so a fragment sees the same view-model keys. Each
     * call still yields a new factory and builder.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      return activityCImpl.getHiltInternalFactoryFactory();
    }

    /**
     * Routes to injectAppRepositoryView, which sets the singleton magazine repository from case 5
     * on the fragment.
     */
    @Override
    public void injectPushNotificationsFragment(PushNotificationsFragment arg0) {
      injectAppRepositoryView(arg0);
    }

    /**
     * Empty; this dialog, like GalleNexDialog below, receives nothing from the component.
     */
    @Override
    public void injectMagazineInfoDialog(MagazineInfoDialog arg0) {
    }

    /**
     * Routes to injectFeedFragment, which sets the singleton event bus from case 18 on the sheet.
     */
    @Override
    public void injectCommentaryComposeBottomSheet(CommentaryComposeBottomSheet arg0) {
      injectFeedFragment(arg0);
    }

    /**
     * Receives the same repository instance as PushNotificationsFragment, because both read the
     * DoubleCheck-cached case 5 provider.
     */
    @Override
    public void injectMagazineSubscriptionFragment(MagazineSubscriptionFragment arg0) {
      injectAppRepository(arg0);
    }

    @Override
    public void injectGalleNexDialog(GalleNexDialog arg0) {
    }

    /**
     * Shares one event bus with the commentary sheet, since both read singleton case 18.
     */
    @Override
    public void injectCreateFlipDialog(CreateFlipDialog arg0) {
      injectEventBusView(arg0);
    }

    /**
     * Each of these helpers returns its argument, but the inject methods above ignore the return
     * value.
     */
    private CreateFlipDialog injectEventBusView(CreateFlipDialog instance) {
      CreateFlipDialogInjector.injectEventBus(instance, (EventBus)appComponent.provideEventBusProvider.get());
      return instance;
    }

    private PushNotificationsFragment injectAppRepositoryView(
        PushNotificationsFragment instance) {
      PushNotificationsFragmentInjector.injectMagazineRepository(instance, (MagazineRepository)appComponent.appRepositoryProvider.get());
      return instance;
    }

    private MagazineSubscriptionFragment injectAppRepository(
        MagazineSubscriptionFragment instance) {
      MagazineSubscriptionFragmentInjector.injectMagazineRepository(instance, (MagazineRepository)appComponent.appRepositoryProvider.get());
      return instance;
    }

    private CommentaryComposeBottomSheet injectFeedFragment(CommentaryComposeBottomSheet instance) {
      CommentaryComposeBottomSheetInjector.injectEventBus(instance, (EventBus)appComponent.provideEventBusProvider.get());
      return instance;
    }
  }

  /**
   * Retained component. It holds one lazily built lifecycle and creates activity components that
   * all share it.
   */
  private static final class ActivityRetainedComponentImpl extends ActivityRetainedComponentBase {
    private final AppComponentImpl appComponent;

    private final ActivityRetainedComponentImpl activityRetainedImpl = this;

    /**
     * Wrapped in DoubleCheck by initialize(), so it yields one lifecycle per retained component.
     */
    private Provider<ActivityRetainedLifecycle> lifecycleProvider;

    private ActivityRetainedComponentImpl(AppComponentImpl appComponent) {
      this.appComponent = appComponent;

      initialize();

    }

    @SuppressWarnings("unchecked")
    private void initialize() {
      // The first getActivityRetainedLifecycle() builds the lifecycle, and every later call
      // returns that same object.
      this.lifecycleProvider = DoubleCheck.provider(new SwitchingProvider<>(appComponent, activityRetainedImpl, 0));
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      // Each call returns a new builder. All activity components built from this retained
      // component share its lifecycle provider.
      return new ActivityCBuilder(appComponent, activityRetainedImpl);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return lifecycleProvider.get();
    }

    /**
     * Single-rule provider for this scope. Id 0 is the only valid value; any other id throws
     * AssertionError.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final AppComponentImpl appComponent;

      private final ActivityRetainedComponentImpl activityRetainedImpl;

      private final int id;

      SwitchingProvider(AppComponentImpl appComponent,
          ActivityRetainedComponentImpl activityRetainedImpl, int id) {
        this.appComponent = appComponent;
        this.activityRetainedImpl = activityRetainedImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0:
          // lifecycles.ActivityRetainedLifecycle 
          return (T) dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();

          default:
          throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Singleton component. It owns the three modules and twenty-three cached providers, and it
   * builds uncached helper objects on demand.
   */
  private static final class AppComponentImpl extends SingletonComponentBase {
    private final ApplicationContextModule appModule;

    private final MagazineRepositoryFactory repositoryModule;

    private final ApiModule serviceModule;

    /**
     * Self-reference passed to every SwitchingProvider and to ActivityRetainedCBuilder.
     */
    private final AppComponentImpl impl = this;

    /**
     * Case 1. This interceptor list goes to the manager in case 0 and, as the second list, to the
     * OkHttpClient in case 6.
     */
    private Provider<List<Interceptor>> provideHttpInterceptorsProvider;

    /**
     * Case 2. Read by the manager in case 0 and by eleven of the fifteen view-model ids.
     */
    private Provider<BranchRepository> provideBranchRepositoryProvider;

    private Provider<BranchEnvironment> branchEnvironmentProvider;

    /**
     * Case 7. Passed to the OkHttpClient as the first list, ahead of case 1's list.
     */
    private Provider<List<Interceptor>> provideNetworkInterceptorsProvider;

    /**
     * Case 6. A single client shared by every service graph that buildServiceGraph() creates.
     */
    private Provider<OkHttpClient> provideOkHttpClientProvider;

    /**
     * Holds the ServerConfig from case 8, which is built from the case 9 preferences. It feeds
     * both the service graph and the request interceptor.
     */
    private Provider<ServerConfig> providerHttpCookieStoreProvider;

    private Provider<CommentaryRepository> commentaryServiceProvider;

    private Provider<MentionsRepository> mentionsServiceProvider;

    /**
     * Case 4. Read only by the user repository in case 3.
     */
    private Provider<SharedPreferences> toolboxPrefsProvider;

    /**
     * Case 9. A single preferences object read by cases 8, 12 and 15.
     */
    private Provider<SharedPreferences> providePreferencesProvider;

    /**
     * Case 13. A second preferences object, read only by case 12.
     */
    private Provider<SharedPreferences> providePreferencesProvider2;

    private Provider<UserRepository> providerAccountRepositoryProvider;

    private Provider<FlipboardManager> providerFeedServiceProvider;

    /**
     * Holds the LocaleRepositoryImpl from case 15. Case 14 passes it to LocaleRepositoryFactory to
     * obtain the LocaleRepository that the interceptors read.
     */
    private Provider<LocaleRepositoryImpl> providerMagazineRepositoryProvider;

    private Provider<LocaleRepository> providerProfileRepositoryProvider;

    /**
     * Holds the UserIdentity from case 16, derived from the user repository in case 3. It is read
     * by both interceptors and by view-model ids 3 and 10.
     */
    private Provider<UserIdentity> providerDraftServiceProvider;

    /**
     * Holds the DisplayRepositoryImpl from case 12, which reads the context, case 10 and both
     * preference objects, 9 and 13.
     */
    private Provider<DisplayRepositoryImpl> providerSessionRepositoryProvider;

    /**
     * Holds the DisplayRepository from case 11, which is obtained from case 12's implementation.
     */
    private Provider<DisplayRepository> userRepositoryProvider;

    /**
     * Case 10. The AppConfigProvider read by cases 12 and 17 and by both interceptors.
     */
    private Provider<AppConfigProvider> configuratrionRepositoryProvider;

    private Provider<UserAgentProvider> providerUserAgentRepositoryProvider;

    private Provider<EventBus> provideEventBusProvider;

    private Provider<MagazineMapper> provideMagazineMapperProvider;

    /**
     * Case 5. The magazine repository, also exposed through getSubscribeStatus() and set on two
     * fragment types.
     */
    private Provider<MagazineRepository> appRepositoryProvider;

    private AppComponentImpl(ApplicationContextModule appModuleParam,
        ApiModule serviceModuleParam, MagazineRepositoryFactory repositoryModuleParam) {
      this.appModule = appModuleParam;
      this.repositoryModule = repositoryModuleParam;
      this.serviceModule = serviceModuleParam;
      // initialize only creates the provider wrappers. No singleton is built until the first get()
      // on its provider.
      initialize(appModuleParam, serviceModuleParam, repositoryModuleParam);

    }

    /**
     * Not cached. Every call builds a new FlapService and two new interceptors, though their inputs
     * are singletons. Callers are ViewModel cases 3 and 10 and singleton cases 5, 20 and 22.
     */
    private FlapService buildServiceGraph() {
      // Java evaluates these arguments left to right. On first use that builds the client (case 6,
      // needing 7 and 1) and the server config (case 8, needing 9). It then builds the
      // interceptors, which need cases 10, 11, 14 and 16, plus 17 for the header interceptor.
      return ApiClientFactory.provide(serviceModule, ((OkHttpClient)provideOkHttpClientProvider.get()), ((ServerConfig)providerHttpCookieStoreProvider.get()), provideRetrofitClient(), provideApiClient(), interceptorSet());
    }

    @SuppressWarnings("unchecked")
    private void initialize(final ApplicationContextModule appModuleParam, final ApiModule serviceModuleParam,
        final MagazineRepositoryFactory repositoryModuleParam) {
      // Each SwitchingProvider is wrapped in DoubleCheck, which caches the first get() result and
      // returns it on every later call. The order of these assignments does not affect
      // correctness, because providers read each other's fields only inside get(). Every field
      // must still be assigned before any get() runs, and running initialize in the constructor
      // guarantees that.
      this.provideHttpInterceptorsProvider = DoubleCheck.provider(new SwitchingProvider<>(impl, 1));
      this.provideBranchRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<>(impl, 2));
      this.toolboxPrefsProvider = DoubleCheck.provider(new SwitchingProvider<>(impl, 4));
      this.providerAccountRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<>(impl, 3));
      this.providerFeedServiceProvider = DoubleCheck.provider(new SwitchingProvider<>(impl, 0));
      this.provideNetworkInterceptorsProvider = DoubleCheck.provider(new SwitchingProvider<>(impl, 7));
      this.provideOkHttpClientProvider = DoubleCheck.provider(new SwitchingProvider<>(impl, 6));
      this.providePreferencesProvider = DoubleCheck.provider(new SwitchingProvider<>(impl, 9));
      this.providerHttpCookieStoreProvider = DoubleCheck.provider(new SwitchingProvider<>(impl, 8));
      this.configuratrionRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<>(impl, 10));
      this.providePreferencesProvider2 = DoubleCheck.provider(new SwitchingProvider<>(impl, 13));
      this.providerSessionRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<>(impl, 12));
      this.userRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<>(impl, 11));
      this.providerMagazineRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<>(impl, 15));
      this.providerProfileRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<>(impl, 14));
      this.providerDraftServiceProvider = DoubleCheck.provider(new SwitchingProvider<>(impl, 16));
      this.providerUserAgentRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<>(impl, 17));
      this.appRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<>(impl, 5));
      this.provideEventBusProvider = DoubleCheck.provider(new SwitchingProvider<>(impl, 18));
      this.branchEnvironmentProvider = DoubleCheck.provider(new SwitchingProvider<>(impl, 19));
      this.commentaryServiceProvider = DoubleCheck.provider(new SwitchingProvider<>(impl, 20));
      this.provideMagazineMapperProvider = DoubleCheck.provider(new SwitchingProvider<>(impl, 21));
      this.mentionsServiceProvider = DoubleCheck.provider(new SwitchingProvider<>(impl, 22));
    }

    /**
     * Sets two members on the application: the manager singleton from case 0, whose first get()
     * also builds cases 1 to 4, and the value returned by NetworkSetupFactory.provide().
     */
    private FlipboardApplication injectApplication(FlipboardApplication instance) {
      FlipboardApplicationInjector.injectFlipboardManager(instance, providerFeedServiceProvider.get());
      FlipboardApplicationInjector.injectNetworkSetup(instance, NetworkSetupFactory.provide());
      return instance;
    }

    /**
     * Not cached; each call wraps the application context in a new string-supplying function.
     */
    private Function0<String> stringSupplier() {
      return ContextStringSupplierFactory.provide(ApplicationContextModule_ProvideContextFactory.provideContext(appModule));
    }

    /**
     * Called only by case 2, once per construction of that singleton.
     */
    private Function1<String, Unit> branchUrlFactory() {
      return BranchUrlCallbackFactory.provide(BranchUrlOptionsFactory.provide());
    }

    /**
     * Called only by view-model id 1, and each call creates a new function.
     */
    private Function1<String, Unit> linkFactory() {
      return LinkOpenerFactory.provide(ApplicationContextModule_ProvideContextFactory.provideContext(appModule));
    }

    /**
     * Called only by case 2. It builds Intents from a string and a properties object, using the
     * application context.
     */
    private Function2<String, BranchProperties, Intent> intentFactory() {
      return BranchIntentFactory.provide(ApplicationContextModule_ProvideContextFactory.provideContext(appModule));
    }

    /**
     * Called only by view-model id 4. The function it returns maps a string and an integer to a
     * Drawable.
     */
    private Function2<String, Integer, Drawable> iconFactory() {
      return IconLoaderFactory.provide(ApplicationContextModule_ProvideContextFactory.provideContext(appModule));
    }

    /**
     * Builds a new Interceptor on every call from five singletons and the API module.
     * buildServiceGraph passes it as its fourth argument.
     */
    private Interceptor provideRetrofitClient() {
      return ApiInterceptorFactory.provide(serviceModule, ((AppConfigProvider)configuratrionRepositoryProvider.get()), ((DisplayRepository)userRepositoryProvider.get()), ((LocaleRepository)providerProfileRepositoryProvider.get()), ((ServerConfig)providerHttpCookieStoreProvider.get()), ((UserIdentity)providerDraftServiceProvider.get()));
    }

    /**
     * Also builds a new Interceptor on every call. It is the only rule that reads the user-agent
     * singleton, case 17.
     */
    private Interceptor provideApiClient() {
      return HeaderInterceptorFactory.provide((AppConfigProvider)configuratrionRepositoryProvider.get(), ((LocaleRepository)providerProfileRepositoryProvider.get()), ((DisplayRepository)userRepositoryProvider.get()), (UserAgentProvider)providerUserAgentRepositoryProvider.get(), ((UserIdentity)providerDraftServiceProvider.get()));
    }

    /**
     * Returns a one-element set holding a Retrofit Converter.Factory, which buildServiceGraph
     * passes as its last argument.
     */
    private Set<Converter.Factory> interceptorSet() {
      return ImmutableSet.of(ConverterFactories.provide());
    }

    /**
     * An empty set supplies no value for Hilt's fragment-context flag, so the library's default
     * applies.
     */
    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      return ImmutableSet.of();
    }

    /**
     * Serves SectionCover.CoverSubscribeSource with the cached case 5 repository. If nothing has
     * built it yet, this call also builds the network graph.
     */
    @Override
    public MagazineRepository getSubscribeStatus() {
      return ((MagazineRepository)appRepositoryProvider.get());
    }

    /**
     * Entry point declared by ApplicationInjector. A second call sets the same cached manager
     * again.
     */
    @Override
    public void inject(FlipboardApplication flipboardApplication) {
      injectApplication(flipboardApplication);
    }

    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      // Each call returns a new builder bound to this singleton component.
      return new ActivityRetainedCBuilder(impl);
    }

    /**
     * Holds the construction rule for every singleton, with id selecting the rule. Dependencies
     * are read through the component's DoubleCheck providers, so each one is built at most once
     * per component.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final AppComponentImpl appComponent;

      private final int id;

      SwitchingProvider(AppComponentImpl appComponent, int id) {
        this.appComponent = appComponent;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // A case that calls another provider's get() runs that provider's case first, so
        // construction recurses here. For example, the first get() on case 12 runs case 10, then
        // 9, then 13, in argument order, before constructing the display implementation.
        switch (id) {
          case 0:
          // flipboard.service.FlipboardManager 
          return (T) FlipboardManagerFactory.provide(ApplicationContextModule_ProvideContextFactory.provideContext(appComponent.appModule), ((List<Interceptor>)appComponent.provideHttpInterceptorsProvider.get()), ((BranchRepository)appComponent.provideBranchRepositoryProvider.get()), ((UserRepository)appComponent.providerAccountRepositoryProvider.get()));

          case 1:
          // java.util.List<http.Interceptor> 
          return (T) InterceptorsFactory.provide();

          // Besides the context, this takes two uncached functions, branchUrlFactory() and
          // intentFactory(), both created anew for this single construction.
          case 2:
          // com.flipboard.branch.BranchRepository 
          return (T) BranchRepositoryFactory.INSTANCE.createRepository(ApplicationContextModule_ProvideContextFactory.provideContext(appComponent.appModule), appComponent.branchUrlFactory(), appComponent.intentFactory());

          // Reads the case 4 preferences. Case 16 later derives the user identity from this
          // repository.
          case 3:
          // app.user.id.UserRepository 
          return (T) UserRepositoryFactory.provide(ApplicationContextModule_ProvideContextFactory.provideContext(appComponent.appModule), ((SharedPreferences)appComponent.toolboxPrefsProvider.get()));

          case 4:
          // android.content.SharedPreferences 
          return (T) UserPreferencesFactory.provide(ApplicationContextModule_ProvideContextFactory.provideContext(appComponent.appModule));

          // Calls buildServiceGraph(), so its first construction also builds the client, the
          // server config, the config store, and the display, locale and identity singletons.
          case 5:
          // magazine.MagazineRepository 
          return (T) MagazineRepositoryCreator.create(appComponent.repositoryModule, appComponent.buildServiceGraph());

          // The network interceptors from case 7 come first, followed by the shared list from case
          // 1.
          case 6:
          // http.OkHttpClient 
          return (T) HttpClientFactory.provide((List<Interceptor>)appComponent.provideNetworkInterceptorsProvider.get(), (List<Interceptor>)appComponent.provideHttpInterceptorsProvider.get());

          case 7:
          // java.util.List<http.Interceptor> 
          return (T) NetworkInterceptorsFactory.provide();

          case 8:
          // app.config.ServerConfig 
          return (T) ServerConfigFactory.provide(((SharedPreferences)appComponent.providePreferencesProvider.get()));

          case 9:
          // android.content.SharedPreferences 
          return (T) PreferencesFactory.provide(ApplicationContextModule_ProvideContextFactory.provideContext(appComponent.appModule));

          case 10:
          // app.config.AppConfigProvider 
          return (T) StoreFactory.provideStore();

          // Case 11 exposes the interface by passing case 12's implementation to
          // DisplayRepositoryFactory.
          case 11:
          // app.config.DisplayRepository 
          return (T) DisplayRepositoryFactory.provide(((DisplayRepositoryImpl)appComponent.providerSessionRepositoryProvider.get()));

          case 12:
          // app.config.DisplayRepositoryImpl 
          return (T) DisplayRepositoryImplFactory.provide(ApplicationContextModule_ProvideContextFactory.provideContext(appComponent.appModule), ((AppConfigProvider)appComponent.configuratrionRepositoryProvider.get()), ((SharedPreferences)appComponent.providePreferencesProvider.get()), ((SharedPreferences)appComponent.providePreferencesProvider2.get()));

          case 13:
          // android.content.SharedPreferences 
          return (T) DisplayPreferencesFactory.provide(ApplicationContextModule_ProvideContextFactory.provideContext(appComponent.appModule));

          // Follows the same pattern as case 11: the interface rule takes its implementation from
          // case 15.
          case 14:
          // app.config.LocaleRepository 
          return (T) LocaleRepositoryFactory.provide(((LocaleRepositoryImpl)appComponent.providerMagazineRepositoryProvider.get()));

          case 15:
          // app.config.LocaleRepositoryImpl 
          return (T) LocaleRepositoryImplFactory.provide(((SharedPreferences)appComponent.providePreferencesProvider.get()));

          case 16:
          // account.UserIdentity 
          return (T) UserSessionFactory.provide(((UserRepository)appComponent.providerAccountRepositoryProvider.get()));

          case 17:
          // app.config.UserAgentProvider 
          return (T) UserAgentProviderFactory.provide(ApplicationContextModule_ProvideContextFactory.provideContext(appComponent.appModule), ((AppConfigProvider)appComponent.configuratrionRepositoryProvider.get()));

          case 18:
          // events.EventBus 
          return (T) EventBusFactory.provide(ApplicationContextModule_ProvideContextFactory.provideContext(appComponent.appModule));

          case 19:
          // com.flipboard.branch.BranchEnvironment 
          return (T) BranchEnvironmentFactory.provide();

          // Builds its own service graph, separate from the ones that cases 5 and 22 receive.
          case 20:
          // app.commentary.CommentaryRepository 
          return (T) CommentaryRepositoryFactory.provide(appComponent.buildServiceGraph(), CommentaryRepositoryOptionsFactory.provide(), UsageEventFactory.provideUsageEventFactory());

          // Plain constructor with no inputs; DoubleCheck still makes it a single shared mapper.
          case 21:
          // mapper.MagazineMapper 
          return (T) new MagazineMapper();

          // Builds yet another service graph, separate from those of cases 5 and 20.
          case 22:
          // app.mentions.MentionsRepository 
          return (T) MentionsRepositoryFactory.provide(appComponent.buildServiceGraph());

          // Reached only for ids outside 0 to 22, failing at the first get().
          default:
          throw new AssertionError(id);
        }
      }
    }
  }
}
