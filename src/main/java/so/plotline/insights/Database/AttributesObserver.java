/*
 * Keeps a static copy-on-write list of observers, each watching a list of attribute keys on behalf
 * of an owner held only weakly. notifyChanged walks the list and drops observers whose owner has
 * been collected. Each live observer gets only the changed entries among its keys and is skipped
 * when none match.
 */
package so.plotline.insights.Database;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Told when the host changes one of the attributes it watches; dropped once its owner is gone.
 */
public class AttributesObserver {
    private static final List<AttributesObserver> observers = new CopyOnWriteArrayList<>();

    public final List<String> keys;
    public final WeakReference<Object> owner;
    public final Listener listener;

    public interface Listener {
        void onChanged(Map<String, String> changed);
    }

    public AttributesObserver(List<String> keys, Object owner, Listener listener) {
        this.keys = keys;
        this.owner = new WeakReference<>(owner);
        this.listener = listener;
    }

    public static void register(AttributesObserver observer) {
        observers.add(observer);
    }

    /**
     * Each observer gets the changed attributes among its keys, if any.
     */
    public static void notifyChanged(Map<String, String> changed) {
        for (AttributesObserver observer : observers) {
            if (observer.owner.get() == null) {
                // Removing inside the loop is allowed because a CopyOnWriteArrayList iterator
                // walks a snapshot.
                observers.remove(observer);
                continue;
            }
            Map<String, String> watched = new HashMap<>();
            for (String key : observer.keys) {
                // containsKey is used, so a key changed to null is still passed on.
                if (changed.containsKey(key)) watched.put(key, changed.get(key));
            }
            if (!watched.isEmpty()) observer.listener.onChanged(watched);
        }
    }
}
