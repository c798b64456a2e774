/*
 * Reads the stored user attributes for the given keys and hands them to the callback as key and
 * value pairs, on the thread that runs the task.
 */
package so.plotline.insights.Tasks;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Database.AttributeData;
import so.plotline.insights.Database.KeyValueStore;
import so.plotline.insights.Plotline;

/**
 * Reads the stored attributes for the keys; attributes never set are left out.
 */
public class UiModeTask implements Runnable {
    public final List<String> keys;
    public final Context context;
    public final Callback callback;

    public interface Callback {
        void onResult(List<AttributeData> attributes, Exception error);
    }

    /**
     * A null context reads through the SDK's application context.
     */
    public UiModeTask(List<String> keys, Context context, Callback callback) {
        this.keys = keys;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        List<AttributeData> attributes = new ArrayList<>();
        try {
            // Falls back to the context that init stored; before init, that is null too.
            Context ctx = context != null ? context : Plotline.getInstance().getContext();
            for (String key : keys) {
                String value = KeyValueStore.getString(ctx, Plotline.ATTRIBUTE_PREFIX + key, null);
                // Keys never set are skipped, so the result can be shorter than keys; it keeps the
                // order of keys.
                if (value != null) attributes.add(new AttributeData(key, value));
            }
        } catch (Exception e) {
            // On an exception the callback still gets the attributes read so far, along with the
            // error; the return keeps it from being called a second time.
            callback.onResult(attributes, e);
            return;
        }
        callback.onResult(attributes, null);
    }
}
