/*
 * Has only a static provide, because each call needs a Context. It returns the intent-building
 * function AppProviders makes for that context, checked as non-null.
 */
package app.config2;

import android.content.Context;
import android.content.Intent;
import com.flipboard.data.models.BranchProperties;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import kotlin.jvm.functions.Function2;

/**
 * Builds the share intent of an invite link.
 */
public final class BranchIntentFactory {
  public static Function2<String, BranchProperties, Intent> provide(Context context) {
    return Preconditions.checkNotNullFromProvides(AppProviders.Companion.createInviteIntentFactory(context));
  }
}
