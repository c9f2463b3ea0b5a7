/*
 * An observer set backed by a Vector. Every operation synchronizes on that vector, so adds,
 * removals and snapshots never interleave. Notifiers take an array snapshot with getObservers and
 * call the observers outside the lock.
 */
package app.util;

import java.util.Vector;

public final class ObserverList{
    public Vector<EventObserver> observers;

    /**
     * Null and duplicate observers are ignored. The returned count is the size after the call, so
     * adding the same observer twice returns 1 both times.
     */
    public int addObserver(EventObserver observer) {
        int count;
        synchronized (observers) {
            if (observer != null){
                if (!observers.contains(observer)) {
                    observers.add(observer);
                }
            }
            count = observers.size();
        }
        return count;
    }

    public int removeObserver(EventObserver observer) {
        int count;
        synchronized (observers) {
            if (observer != null){
                observers.remove(observer);
            }
            count = observers.size();
        }
        return count;
    }

    public void clear() {
        synchronized (observers) {
            observers.clear();
        }
    }

    public ObserverList() {
        observers = new Vector<>();
    }

    public EventObserver[] getObservers() {
        synchronized (observers) {
            EventObserver[] result = new EventObserver[observers.size()];
            return observers.toArray(result);
        }
    }

    public int getObserverCount() {
        synchronized (observers) {
            return observers.size();
        }
    }
}
