package com.galnovio.gfan.common.network;

import android.content.Context;

import com.galnovio.gfan.common.util.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * File cache of parsed API answers, one file per cache key in the app's cache directory. Only
 * Serializable answers are kept; others are skipped.
 */
public class ResponseCacheManager {

    private static final String CACHE_DIR = "api_response";

    private static ResponseCacheManager sInstance;

    /** Remembered from the first call that has a context, so clear() knows the folder. */
    private File mCacheDir;

    private ResponseCacheManager() {
    }

    public static synchronized ResponseCacheManager getInstance() {
        if (sInstance == null) {
            sInstance = new ResponseCacheManager();
        }
        return sInstance;
    }

    private synchronized File getCacheDir(Context context) {
        if (mCacheDir == null && context != null) {
            mCacheDir = new File(context.getCacheDir(), CACHE_DIR);
        }
        return mCacheDir;
    }

    /**
     * Returns the answer stored under the key, or null when there is none or it cannot be read.
     */
    public Object getResponse(Context context, String key) {
        File dir = getCacheDir(context);
        if (dir == null || key == null || key.length() == 0) {
            return null;
        }
        File file = new File(dir, key);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        FileInputStream fileIn = null;
        try {
            fileIn = new FileInputStream(file);
            in = new ObjectInputStream(fileIn);
            return in.readObject();
        } catch (Exception e) {
            Utils.D("drop unreadable response cache " + key, e);
            file.delete();
            return null;
        } finally {
            close(in);
            close(fileIn);
        }
    }

    /**
     * Stores the answer of the action under the key. Written to a temporary file first, so a
     * reader never sees half an entry.
     */
    public void putResponse(Context context, int action, String key, Object response) {
        File dir = getCacheDir(context);
        if (dir == null || key == null || key.length() == 0 || !(response instanceof Serializable)) {
            return;
        }
        dir.mkdirs();
        File tmp = new File(dir, key + ".tmp");
        ObjectOutputStream out = null;
        FileOutputStream fileOut = null;
        try {
            fileOut = new FileOutputStream(tmp);
            out = new ObjectOutputStream(fileOut);
            out.writeObject(response);
            out.close();
            out = null;
            if (!tmp.renameTo(new File(dir, key))) {
                tmp.delete();
            }
        } catch (Exception e) {
            // e.g. an object inside the answer that is not Serializable: the answer is not cached
            Utils.D("response of action " + action + " not cached", e);
            tmp.delete();
        } finally {
            close(out);
            close(fileOut);
        }
    }

    /**
     * Deletes every cached answer.
     */
    public void clear() {
        File dir = getCacheDir(null);
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static void close(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
