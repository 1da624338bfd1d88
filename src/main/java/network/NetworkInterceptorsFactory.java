/*
 * Each call returns a new, empty ArrayList, so one caller's additions never reach another caller's
 * list.
 */
package network;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;

/**
 * The network-level interceptors of every HTTP call; this build adds none, so the list starts
 * empty and callers may add to it.
 */
public final class NetworkInterceptorsFactory {
  public static List<Interceptor> provide() {
    return new ArrayList<>();
  }

  private NetworkInterceptorsFactory() {
  }
}
