/*
 * Marker type of every observer that an ObserverList holds.
 */
package app.util;

public interface EventObserver {
}
