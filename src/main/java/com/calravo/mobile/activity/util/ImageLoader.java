package com.calravo.mobile.activity.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.FileDescriptor;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads bitmaps into ImageViews on a background thread. Subclasses make the bitmap for a data
 * object in processBitmap; the loading image shows until it is ready. Results are kept in a
 * memory cache keyed by String.valueOf(data) once addImageCache was called.
 */
public abstract class ImageLoader {

    private static final ExecutorService executor = Executors.newFixedThreadPool(2);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final int imageSize;
    private int loadingImageResId;
    private LruCache<String, Bitmap> memoryCache;
    /** The latest data asked for each view, so a late result for a recycled row is dropped. */
    private final Map<ImageView, String> requests = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final Object pauseLock = new Object();
    private boolean pauseWork = false;

    public ImageLoader(Context context, int imageSize) {
        this.imageSize = imageSize;
    }

    /**
     * Runs on a background thread. Returns null when there is no image for data.
     */
    protected abstract Bitmap processBitmap(Object data);

    public int getImageSize() {
        return imageSize;
    }

    public void setLoadingImage(int resId) {
        loadingImageResId = resId;
    }

    /**
     * Adds a memory cache of memCacheSizePercent of the app's maximum heap. The cache lives as
     * long as this loader.
     */
    public void addImageCache(FragmentManager fragmentManager, float memCacheSizePercent) {
        int sizeKb = Math.round(memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
        memoryCache = new LruCache<String, Bitmap>(sizeKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
            }
        };
    }

    /**
     * While paused, waiting loads do not start (for example during a list fling).
     */
    public void setPauseWork(boolean pause) {
        synchronized (pauseLock) {
            pauseWork = pause;
            if (!pause) {
                pauseLock.notifyAll();
            }
        }
    }

    /**
     * Shows the cached bitmap for data, or the loading image until the background load ends.
     * Null data shows the loading image only.
     */
    public void loadImage(final Object data, final ImageView imageView) {
        final String key = String.valueOf(data);
        requests.put(imageView, key);
        Bitmap cached = memoryCache == null ? null : memoryCache.get(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        if (loadingImageResId != 0) {
            imageView.setImageResource(loadingImageResId);
        }
        if (data == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (pauseLock) {
                    while (pauseWork) {
                        try {
                            pauseLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                if (!key.equals(requests.get(imageView))) {
                    return;
                }
                final Bitmap bitmap = processBitmap(data);
                if (bitmap == null) {
                    return;
                }
                if (memoryCache != null) {
                    memoryCache.put(key, bitmap);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (key.equals(requests.get(imageView))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Decodes the image at fd, subsampled by a power of two while it stays at least
     * reqWidth x reqHeight.
     */
    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fd, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
                && options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fd, null, options);
    }
}
