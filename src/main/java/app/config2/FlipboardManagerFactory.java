/*
 * Builds the FlipboardManager from the context, the network interceptors and the Branch and user
 * repositories by delegating to AppProviders, and throws on a null result. It keeps no instance
 * itself, so having one instance depends on how the graph scopes this binding.
 */
package app.config2;

import android.content.Context;
import app.user.id.UserRepository;
import com.flipboard.branch.BranchRepository;
import dagger.internal.Preconditions;
import flipboard.service.FlipboardManager;
import java.util.List;
import javax.inject.Provider;
import okhttp3.Interceptor;

/**
 * The app-wide FlipboardManager, made once by the graph on the main thread.
 */
public final class FlipboardManagerFactory {
  public static FlipboardManager provide(Context context, List<Interceptor> networkInterceptors, BranchRepository branchRepository, UserRepository userRepository) {
    return Preconditions.checkNotNullFromProvides(AppProviders.Companion.createFlipboardManager(context, networkInterceptors, branchRepository, userRepository));
  }
}
