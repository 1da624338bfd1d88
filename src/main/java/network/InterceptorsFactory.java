/*
 * Returns a new ArrayList on each call, so no two callers share a list or see each other's
 * additions.
 */
package network;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;

/**
 * The app's own interceptors of every HTTP call; this build adds none beyond the API ones, so
 * the list starts empty and callers may add to it.
 */
public final class InterceptorsFactory {
  public static List<Interceptor> provide() {
    return new ArrayList<>();
  }

  private InterceptorsFactory() {
  }
}
