/*
 * Hands out the single event bus kept by the manager singleton. Callers get the same instance,
 * whatever context they pass.
 */
package eventbus;

import android.content.Context;

import events.EventBus;

import flipboard.service.FlipboardManager;

/**
 * The app-wide event bus: the one the FlipboardManager of the graph keeps.
 */
public final class EventBusFactory {
  public static EventBus provide(Context context) {
    // Every call returns the bus held by the manager's getInstance().
    return FlipboardManager.Companion.getInstance().getEventBus();
  }

  private EventBusFactory() {
  }
}
