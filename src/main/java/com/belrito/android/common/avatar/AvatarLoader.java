package com.belrito.android.common.avatar;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.belrito.android.log.Logger;

import java.util.Stack;

import org.belrito.common.application.ClientCommonApplication;

/**
 * This class contains methods to load and cache images as avatars.
 */
public abstract class AvatarLoader {

    /**
     * The cache is measured in kilobytes: sizeOf below also returns KB, so both sides of the
     * LruCache budget use the same unit.
     */
    final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
    /**
     * The cache gets a sixteenth of the maximum heap. For example, a 256 MB heap is 262144 KB,
     * which gives a 16384 KB cache.
     */
    final int cacheSize = maxMemoryKb / 16;

    private LruCache<String, Bitmap> bitmapCache =
            new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(final String key, final Bitmap bitmap) {
                    // This assumes 4 bytes per pixel and divides down to KB, so a 96x96 bitmap
                    // counts as 36 KB. Bitmaps with fewer than 256 pixels count as 0 KB.
                    return (bitmap.getHeight() * bitmap.getWidth() * 4) / 1024;
                }
            };

    private RequestQueue requestQueue = new RequestQueue();
    private LoaderTask loaderTask = new LoaderTask();

    // maintain reference to current loader thread to check its state
    private Thread loaderThread = new Thread(loaderTask, "imageLoaderThread");

    /**
     * Load an avatar ImageView with the specified key. This will return
     * immediately and asynchronously load the avatar.
     *
     * @param key the key to load the avatar. The implementation of this
     *            interface will resolve the key and provide a bitmap to display
     *            in the ImageView
     * @param view the ImageView to receive the graphic
     */
    public final void loadAvatar(final String key, final ImageView view,
            final String name) {
        loadAvatarInternal(key, view, name, false, false);
    }

    public final void loadProfileAvatar(final String key, final ImageView view,
            final String name) {
        loadAvatarInternal(key, view, name, true, false);
    }

    public final void loadChatAvatar(final String key, final ImageView view,
            final String name) {
        loadAvatarInternal(key, view, name, false, true);
    }

    /**
     * This is the central method which loads the avatar into the specified
     * ImageView. This is not exposed to the API, but other methods in this
     * class use this implementation depending on the use case.
     *
     * @param key the key for the avatar
     * @param view the ImageView to receive the graphic
     * @param name the name of the user (used to generate default avatar graphic)
     * @param isProfile if this is a profile avatar
     */
    private void loadAvatarInternal(final String key, final ImageView view,
            final String name,
            final boolean isProfile,
            boolean isChatAvatar) {

        Logger.logDebug("Avatar", "Avatar search for key: " + key);

        // A cache hit is shown at once on the calling thread and no request is queued.
        if (bitmapCache.get(key) != null) {
            view.setImageBitmap(bitmapCache.get(key));
        } else {

            LoadRequest request =
                    new LoadRequest(key, view);
            // Requests are equal when they target the same view, so this drops any earlier pending
            // request for this view. Only the newest key per view is loaded.
            requestQueue.removeRequest(request);
            synchronized (requestQueue.requests) {
                // Stack pops in LIFO order, so the most recently requested avatar is fetched
                // first.
                requestQueue.requests.push(request);
                requestQueue.requests.notifyAll();

                // A terminated Thread cannot be restarted. The loader exits once the stack is
                // empty, so a fresh thread is created here.
                if (loaderThread == null
                        || loaderThread.getState() == Thread.State.TERMINATED) {
                    loaderThread =
                            new Thread(loaderTask, "imageLoaderThread");
                    loaderThread.setPriority(Thread.NORM_PRIORITY - 1);
                }

                // Only a thread that has never started is started. A running loader picks up the
                // pushed request from the stack.
                if (loaderThread.getState() == Thread.State.NEW) {
                    loaderThread.start();
                }
            }

            // The default avatar is shown right away and stays until the loader posts a fetched
            // bitmap for this view.
            if (isProfile) {
                DefaultAvatars.setProfileDefaultAvatar(view, name);
            } else if (isChatAvatar) {
                DefaultAvatars.setChatDefaultAvatar(view, name);
            } else {
                DefaultAvatars.setDefaultAvatar(view, name);
            }
        }
    }

    /**
     * Evict the specified avatar from the cache. This will reload the avatar on
     * the next view refresh.
     *
     * @param key the key for the avatar
     */
    public final void evictFromCache(final String key) {
        bitmapCache.remove(key);
    }

    /**
     * This is the main abstract method which must be implemented by subclasses.
     * It fetches the bitmap for the given key and is called on the loader
     * thread.
     *
     * @param key the key of the avatar
     * @return the Bitmap image to display, or null if there is none
     */
    protected abstract Bitmap fetchBitmap(String key);

    /**
     * Equality and hash use only the view's identity, not the key.
     */
    private static final class LoadRequest {

        public String key;
        public ImageView view;

        LoadRequest(final String key,
                final ImageView view) {
            this.key = key;
            this.view = view;
        }

        @Override
        public boolean equals(final Object object) {
            if (object != null && object instanceof LoadRequest) {
                LoadRequest other = (LoadRequest) object;
                if (view == other.view) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (view != null) {
                return view.hashCode();
            }
            return super.hashCode();
        }
    }

    /**
     * This runs on the loader thread and drains the stack until it is empty, then returns and the
     * thread ends. fetchBitmap runs here, while views are only touched through the main looper.
     */
    private final class LoaderTask implements Runnable {
        @Override
        public void run() {

            final Handler mainUiThread =
                    new Handler(ClientCommonApplication.getInstance()
                            .getMainLooper());

            while (true) {

                LoadRequest request = null;

                synchronized (requestQueue.requests) {
                    if (requestQueue.requests.isEmpty()) {
                        loaderThread = null;
                        break;
                    }
                    request = requestQueue.requests.pop();
                }

                final Bitmap bitmap = fetchBitmap(request.key);

                if (bitmap != null) {
                    // Null results are not cached, so the key is fetched again on the next load.
                    bitmapCache.put(request.key, bitmap);
                }

                Object tag = request.view.getTag();

                // only display if the view still shows the requested key
                if (tag != null && ((String) tag).equals(request.key)) {
                    BitmapDisplayer bitmapDisplayer =
                            new BitmapDisplayer(bitmap, request.view);
                    mainUiThread.post(bitmapDisplayer);
                }
            }
        }
    }

    private static final class BitmapDisplayer implements Runnable {

        Bitmap bitmap;
        ImageView imageView;

        public BitmapDisplayer(final Bitmap b, final ImageView i) {
            bitmap = b;
            imageView = i;
        }

        @Override
        public void run() {
            // A null bitmap leaves the default avatar in place.
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    private static final class RequestQueue {
        private Stack<LoadRequest> requests =
                new Stack<LoadRequest>();

        /**
         * Every request equal to this one is removed, not just the first.
         */
        public final void removeRequest(final LoadRequest request) {
            while (requests.contains(request)) {
                requests.remove(request);
            }
        }
    }
}
