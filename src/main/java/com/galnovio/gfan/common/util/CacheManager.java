/*
 * Keeps downloaded bitmaps in two cache levels keyed by the URL's hashCode: a bounded in-memory
 * map, and image files in the app cache dir whose names are tracked in mL2CacheMap. The cache*
 * methods fill both levels or only one. getDrawableFromCache reads memory, and existsDrawable and
 * getFileName consult the file map. clearExpiredFile drops files whose embedded expiry time has
 * passed. clearFromMemory empties memory and writes the file map to disk, which the constructor
 * reloads on the next start. Two URLs with equal hashCode share one entry.
 */
package com.galnovio.gfan.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

public class CacheManager {

	private static final String ICON_CACHE_NAME = "image.info";
	private static CacheManager mInstance = null;

	private final Object mMutex = new Object();

	/**
	 * 3 days
	 */
	private static final int IMAGE_TIMEOUT = 72 * 60 * 60 * 1000;
	/**
	 * 50 images in memory
	 */
	private static int MAX_IMAGE_IN_L1_MEMORY = 50;

	/**
	 * The singleton holds this map strongly as well, so the soft reference to it stays reachable
	 * while the instance lives. Insertion order makes the first key the oldest entry.
	 */
	private final LinkedHashMap<Integer, Bitmap> mDrawableMap;

	/**
	 * Save drawable in memory,using to speed up read icon.
	 */
	private SoftReference<LinkedHashMap<Integer, Bitmap>> mL1Cache;

	/**
	 * Maps the hash code of an image url to the name of its cache file, which
	 * is "hashCode.expireTime". Persisted to ICON_CACHE_NAME in the cache dir.
	 */
	private HashMap<Integer, String> mL2CacheMap;

	@SuppressWarnings("unchecked")
	private CacheManager(Context context) {
		mDrawableMap = new LinkedHashMap<Integer, Bitmap>();
		mL1Cache = new SoftReference<LinkedHashMap<Integer, Bitmap>>(
				mDrawableMap);
		mL2CacheMap = new HashMap<Integer, String>();
		File baseDir = context.getCacheDir();
		File file = new File(baseDir, ICON_CACHE_NAME);
		if (file.exists()) {
			ObjectInputStream aInputStream;
			FileInputStream fileStream = null;
			try {
				fileStream = new FileInputStream(file);
				aInputStream = new ObjectInputStream(fileStream);
				// On an I/O or class error the empty map from above is kept, so every file lookup
				// misses until entries are added again.
				Object hashmap = aInputStream.readObject();
				aInputStream.close();
				HashMap<Integer, String> prefDate = (HashMap<Integer, String>) hashmap;
				if (prefDate != null) {
					mL2CacheMap = prefDate;
				}
			} catch (IOException e) {
				Utils.E("Error when get icon cache", e);
			} catch (ClassNotFoundException e) {
				Utils.E("Error when get icon cache", e);
			} finally {
				Utils.closeStreamSilently(fileStream);
			}
		}
		// Caps the memory level by heap size, in bytes: a heap of at most 20,000,000 allows 20
		// images, at most 24,000,000 allows 30, and any larger heap keeps 50. The limit is static,
		// so the last constructed instance sets it.
		long size = Runtime.getRuntime().maxMemory();
		if (size <= 20 * 1000 * 1000) {
			MAX_IMAGE_IN_L1_MEMORY = 20;
		} else if (size <= 24 * 1000 * 1000) {
			MAX_IMAGE_IN_L1_MEMORY = 30;
		}
		Utils.D("cache size >>>>>>>>>>>>>" + MAX_IMAGE_IN_L1_MEMORY);
	}

	/**
	 * The context is only used on the first call, which builds the instance and loads the saved
	 * map.
	 */
	public synchronized static CacheManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new CacheManager(context);
		}
		return mInstance;
	}

	public synchronized void cacheDrawable(Context context, String url,
			Bitmap bitmap) {
		if (bitmap != null) {
			int urlCode = url.hashCode();
			LinkedHashMap<Integer, Bitmap> aLinkedHashMap = mL1Cache.get();
			if (aLinkedHashMap == null) {
				mL1Cache = new SoftReference<LinkedHashMap<Integer, Bitmap>>(
						mDrawableMap);
			}
			if (aLinkedHashMap.size() < MAX_IMAGE_IN_L1_MEMORY) {
				aLinkedHashMap.put(urlCode, bitmap);
			} else {
				// evict the oldest entry
				Set<Integer> keyset = aLinkedHashMap.keySet();
				// Only the first, oldest key is replaced. The break right after changing the map
				// stops the iterator from advancing over a modified map.
				for (Integer key : keyset) {
					aLinkedHashMap.remove(key);
					aLinkedHashMap.put(urlCode, bitmap);
					break;
				}
			}
			// The file name is "hash.expiry", with expiry equal to now plus 259,200,000 ms. For
			// example, hash 12345 at time 1,000,000 gives "12345.260200000". An existing entry
			// keeps its first name and file.
			if (!mL2CacheMap.containsKey(urlCode)) {
				Date aDate = new Date();
				String fileName = urlCode + "."
						+ (aDate.getTime() + IMAGE_TIMEOUT);
				synchronized (mMutex) {
					// The map changes only in memory here, and clearFromMemory persists it.
					mL2CacheMap.put(urlCode, fileName);
				}
				ImageUtils.saveBitmapToSdcard(context, fileName, bitmap);
			}
		}
	}

	/**
	 * save drawable to file but don't save to memory
	 * 
	 * @param context
	 * @param url
	 * @param bitmap
	 */
	public synchronized void cacheDrawableToFile(Context context, String url,
			Bitmap bitmap) {
		if (bitmap != null) {
			// This path writes the file but does not record it in mL2CacheMap, so existsDrawable
			// and getFileName do not report it.
			int urlCode = url.hashCode();
			Date aDate = new Date();
			String fileName = urlCode + "."
					+ (aDate.getTime() + IMAGE_TIMEOUT);
			ImageUtils.saveBitmapToFile(context, fileName, bitmap);
		}
	}

	/**
	 * save drawlable to sdcard but not to memory
	 * 
	 * @param context
	 * @param url
	 * @param bitmap
	 */
	public synchronized void cacheDrawableToL2(Context context, String url,
			Bitmap bitmap) {
		if (bitmap != null) {
			int urlCode = url.hashCode();
			if (!mL2CacheMap.containsKey(urlCode)) {
				Date aDate = new Date();
				String fileName = urlCode + "."
						+ (aDate.getTime() + IMAGE_TIMEOUT);
				synchronized (mMutex) {
					mL2CacheMap.put(urlCode, fileName);
				}
				ImageUtils.saveBitmapToSdcard(context, fileName, bitmap);
			}
		}
	}

	/**
	 * Delete expired file. If a file in Cache Dir is expired,just delete it.
	 * 
	 * @param context
	 */
	public void clearExpiredFile(Context context) {
		// Runs on a new thread, so the method returns before the scan finishes. mMutex guards the
		// map against the cache methods.
		Thread aThread = new Thread() {
			@Override
			public void run() {
				File cacheDir = context.getCacheDir();
				if (cacheDir.exists()) {
					String[] fileNames = cacheDir.list();
					long cTime = System.currentTimeMillis();
					if (fileNames != null && fileNames.length != 0) {
						for (String fileName : fileNames) {
							// For "12345.260200000" the prefix "12345" is the map key and the
							// suffix is the expiry. A file is removed only when that suffix gives
							// a positive value below the current time.
							int position = fileName.lastIndexOf(".");
							if (position > 0) {
								String urlcode = fileName
										.substring(0, position);
								long expiredTime = Utils.getLong(fileName
										.substring(position + 1));
								if (expiredTime > 0 && expiredTime < cTime) {
									File file = new File(cacheDir, fileName);
									// The file is deleted before the prefix is parsed, so a file
									// with a non-numeric prefix is removed from disk even though
									// no map entry matches.
									file.delete();
									try {
										synchronized (mMutex) {
											mL2CacheMap.remove(Integer.valueOf(urlcode));
										}
									} catch (NumberFormatException e) {
										// not a cached image file
									}
								}
							}
						}
					}
				}
			}

		};
		aThread.setPriority(Thread.MAX_PRIORITY);
		aThread.start();
	}

	/**
	 * Clears the memory level and then writes mL2CacheMap to ICON_CACHE_NAME, where the
	 * constructor finds it. If writing fails, the previous file contents remain.
	 */
	public void clearFromMemory(Context context) {
		LinkedHashMap<Integer, Bitmap> aLinkedHashMap = mL1Cache.get();
		if (aLinkedHashMap != null) {
			try {
				aLinkedHashMap.clear();
			} catch (Exception e) {
				Utils.E("clear cache exception", e);
			}
		}
		if (mL2CacheMap != null) {
			synchronized (mMutex) {
				File cacheDir = context.getCacheDir();
				FileOutputStream outStream = null;
				try {
					outStream = new FileOutputStream(new File(cacheDir,
							ICON_CACHE_NAME));
					ObjectOutputStream aObjectOutputStream = new ObjectOutputStream(
							outStream);
					aObjectOutputStream.writeObject(mL2CacheMap);
					aObjectOutputStream.close();
				} catch (IOException e) {
					Utils.E("Error when save icon cache", e);
				} finally {
					Utils.closeStreamSilently(outStream);
				}
			}
		}
	}

	/**
	 * Only files recorded through cacheDrawable or cacheDrawableToL2 count here, and the file
	 * itself is not checked.
	 */
	public boolean existsDrawable(String url) {
		int urlCode = url.hashCode();
		return mL2CacheMap.containsKey(urlCode);
	}

	/**
	 * Returns the bitmap for the url from the memory cache, or null if it is
	 * not there or has been recycled.
	 * 
	 * @param context
	 * @param url
	 * @return
	 */
	public Bitmap getDrawableFromCache(Context context, String url) {
		int urlCode = url.hashCode();
		LinkedHashMap<Integer, Bitmap> aLinkedHashMap = mL1Cache.get();
		if (aLinkedHashMap != null) {
			Bitmap drawable = aLinkedHashMap.get(urlCode);
			if (drawable != null && !drawable.isRecycled()) {
				return drawable;
			}
		}
		return null;
	}

	/**
	 * Returns null for an empty URL or a URL with no entry.
	 */
	public String getFileName(String url) {
		if (!TextUtils.isEmpty(url) && mL2CacheMap != null) {
			int urlCode = url.hashCode();
			return mL2CacheMap.get(urlCode);
		}
		return null;
	}
}
