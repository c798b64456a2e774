/*
 * Warms Glide's cache with a campaign's images and reports back once on the main thread.
 * preloadStudy reduces a survey to its optional image URL and hands it to preloadStories.
 * preloadStories starts one Glide preload per URL on the main thread and counts completions down
 * on an atomic counter. The callback fires when the last load ends, with false if any load failed.
 */
package so.plotline.insights.Helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads a campaign's images into Glide's cache before it is shown.
 */
public class AssetPreloader {

    public interface PreloadCallback {
        /**
         * Runs once on the main thread; success is false when any image failed to load.
         */
        void onComplete(boolean success);
    }

    public static void preloadStudy(Activity activity, List questions, String imageUrl, PreloadCallback callback) {
        List<String> urls = new ArrayList<>();
        if (Strings.isValid(imageUrl)) {
            urls.add(imageUrl);
        }
        // The application context ties the loads to the application's lifecycle rather than to the
        // activity's.
        preloadStories(activity.getApplicationContext(), urls, callback);
    }

    public static void preloadStories(Context context, List<String> urls, PreloadCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        // With no URLs the callback still runs, posted, so callers get it asynchronously either
        // way.
        if (urls.isEmpty()) {
            main.post(() -> callback.onComplete(true));
            return;
        }
        AtomicInteger pending = new AtomicInteger(urls.size());
        // A one-element array so the anonymous listener can set it; Glide calls the listener on
        // the main thread.
        boolean[] failed = {false};
        main.post(() -> {
            for (String url : urls) {
                Glide.with(context).load(url).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                Target<Drawable> target, boolean isFirstResource) {
                        failed[0] = true;
                        done();
                        // Returning false lets Glide carry on with its normal handling of the
                        // result.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        done();
                        return false;
                    }

                    private void done() {
                        // Only the load that brings the count to 0 posts the callback, so it fires
                        // exactly once.
                        if (pending.decrementAndGet() == 0) {
                            main.post(() -> callback.onComplete(!failed[0]));
                        }
                    }
                }).preload();
            }
        });
    }
}
