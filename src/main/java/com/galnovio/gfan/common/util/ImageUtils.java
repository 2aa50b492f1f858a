package com.galnovio.gfan.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.galnovio.gfan.Session;
import com.galnovio.gfan.ui.widget.MyImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images into views: URLs through the image loader that GfanApplication configures, and
 * installed apps' icons off the UI thread. Every call returns at once.
 */
public class ImageUtils {

    /** The package whose icon each view waits for; only the latest request is shown. */
    private static final Map<ImageView, String> sIconRequests = new WeakHashMap<ImageView, String>();

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private static ExecutorService sIconExecutor;

    /**
     * Shows loadingResId while the url loads and failResId when it fails (0 leaves the view as it
     * is). A MyImageView is marked LOADED once its image is shown. With the "do not download
     * images" setting only images already cached are shown.
     */
    public static void download(Context context, String url, ImageView view, int loadingResId,
            int failResId) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(loadingResId)
                .showImageForEmptyUri(failResId != 0 ? failResId : loadingResId)
                .showImageOnFail(failResId)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoader loader = ImageLoader.getInstance();
        loader.denyNetworkDownloads(Session.get(context).isStopDownloadImage());
        loader.displayImage(url, view, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (view instanceof MyImageView && loadedImage != null) {
                    ((MyImageView) view).state = MyImageView.LOADED;
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Utils.D("image not loaded: " + imageUri);
            }
        });
    }

    /**
     * Shows the icon of the installed package, loadingResId until it is read.
     */
    public static void download(Context context, final String packageName, final ImageView view,
            int loadingResId) {
        if (loadingResId != 0) {
            view.setImageResource(loadingResId);
        }
        synchronized (sIconRequests) {
            sIconRequests.put(view, packageName);
        }
        final PackageManager pm = context.getApplicationContext().getPackageManager();
        getIconExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final Drawable icon;
                try {
                    icon = pm.getApplicationIcon(packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    return;
                }
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (sIconRequests) {
                            if (!packageName.equals(sIconRequests.get(view))) {
                                return;
                            }
                            sIconRequests.remove(view);
                        }
                        view.setImageDrawable(icon);
                    }
                });
            }
        });
    }

    public static void download(Context context, String url, ImageView view,
            DisplayImageOptions options) {
        ImageLoader.getInstance().displayImage(url, view, options);
    }

    /**
     * Drops the images held in memory.
     */
    public static void clear() {
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
        }
        synchronized (sIconRequests) {
            sIconRequests.clear();
        }
    }

    /**
     * Writes a cache file into the cache dir, where CacheManager expires it.
     */
    public static void saveBitmapToSdcard(Context context, String fileName, Bitmap bitmap) {
        saveBitmap(new File(context.getCacheDir(), fileName), bitmap);
    }

    public static void saveBitmapToFile(Context context, String fileName, Bitmap bitmap) {
        saveBitmap(new File(context.getFilesDir(), fileName), bitmap);
    }

    private static void saveBitmap(File file, Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Utils.E("save bitmap failed: " + file, e);
        } finally {
            Utils.closeStreamSilently(out);
        }
    }

    private static synchronized ExecutorService getIconExecutor() {
        if (sIconExecutor == null) {
            sIconExecutor = Executors.newSingleThreadExecutor();
        }
        return sIconExecutor;
    }
}
