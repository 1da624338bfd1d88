/*
 * Provider that builds the Branch URL error callback from a logging function.
 */
package com.flipboard.branch;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Logs a failed Branch URL through the error reporter.
 */
public final class BranchUrlCallbackFactory {
  public static Function1<String, Unit> provide(Function2<Throwable, String, Unit> logToFirebaseFunction) {
    // checkNotNullFromProvides throws if createErrorLogger returns null, so the graph never
    // receives a null callback.
    return Preconditions.checkNotNullFromProvides(BranchRepositoryFactory.INSTANCE.createErrorLogger(logToFirebaseFunction));
  }
}
