/*
 * Keeps one state per event name so that registering and firing can happen in either order. A name
 * seen first by fire is held as NOT_REGISTERED_FIRED and goes straight to FIRED when it is later
 * registered; otherwise register gives REGISTERED and fire moves it to FIRED. Only a FIRED event
 * can then be acknowledged. The register, fire and acknowledge methods are synchronized on the
 * instance, so their read-then-write steps on the shared map do not interleave.
 */
package com.pelverix.android;

import java.util.HashMap;
import java.util.Map;

final class EventRegistry {
  private Map<String, EventState> states = new HashMap<String, EventState>();

  public enum EventState {
    REGISTERED,
    FIRED,
    NOT_REGISTERED_FIRED,
    FIRE_ACKNOWLEGED
  }

  public enum FireOutcome {
    ALL_REACHED,
    TIMEOUT,
    ALREADY_FIRED,
    ;

    /**
     * An index outside the constants, such as -1 or 3, gives null instead of throwing.
     */
    public static FireOutcome fromIndex(int index) {
      if (index < 0 || index >= FireOutcome.values().length) {
        return null;
      }
      return FireOutcome.values()[index];
    }
  }

  /**
   * True for REGISTERED, FIRED and FIRE_ACKNOWLEGED. False for unknown names and for
   * NOT_REGISTERED_FIRED, which is what lets register promote that state.
   */
  public final boolean isRegistered(String eventName) {
    return (
        (states.containsKey(eventName) && states.get(eventName) == EventState.REGISTERED) ||
        (states.get(eventName) == EventState.FIRED) ||
        (states.get(eventName) == EventState.FIRE_ACKNOWLEGED));
  }

  public final synchronized EventState register(String eventName) {
    // If not in a registered state, register it
    if (!isRegistered(eventName)) {
      // If we were fired without registering, move straight to the fired state
      if (states.containsKey(eventName) && states.get(eventName) == EventState.NOT_REGISTERED_FIRED) {
        states.put(eventName, EventState.FIRED);
      } else {
        states.put(eventName, EventState.REGISTERED);
      }
    }
    return states.get(eventName);
  }

  /**
   * Firing again leaves FIRED, FIRE_ACKNOWLEGED and NOT_REGISTERED_FIRED unchanged, so repeated
   * calls just return the current state.
   */
  public final synchronized EventState fire(String eventName) {
    if (!states.containsKey(eventName)) {
      states.put(eventName, EventState.NOT_REGISTERED_FIRED);
    }
    if (states.get(eventName) == EventState.REGISTERED) {
      states.put(eventName, EventState.FIRED);
    }
    return states.get(eventName);
  }

  /**
   * Any state other than FIRED, including an unknown name, is only logged and left as it is.
   */
  public final synchronized void acknowledge(String eventName) {
    EventState state = states.get(eventName);
    if (state != null && state == EventState.FIRED) {
      states.put(eventName, EventState.FIRE_ACKNOWLEGED);
    } else {
      NpLog.error("Tried to fire acknoledged event " + eventName + " which was not on fired state "+state);
    }
  }
}
