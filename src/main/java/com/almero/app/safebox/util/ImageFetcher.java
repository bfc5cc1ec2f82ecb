/*
 * Decodes image files into Bitmaps scaled down toward a requested size and keeps them in an LRU
 * memory cache keyed by file path. processBitmap looks in the cache first; on a miss it reads the
 * image bounds only, gets a sample size from Util.calculateInSampleSize, decodes, and caches any
 * non-null result.
 */
package com.almero.app.safebox.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

public class ImageFetcher {

	private LruCache<String, Bitmap> mMemCache;
	private int mMemCacheSize;
	private int mImageWidth;
	private int mImageHeight;

	public ImageFetcher(int imagewidth, int imageheight) {

		// maxMemory is in bytes, so this is kilobytes; a 64 MB heap gives 65536 KB and a cache of
		// 16384 KB.
		final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// Use 1/4th of the available memory for this memory cache.
		mMemCacheSize = memClass / 4;

		mMemCache = new LruCache<String, Bitmap>(mMemCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getByteCount() / 1024;
			}
		};

		mImageWidth = imagewidth;
		mImageHeight = imageheight;
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {

		// The first bitmap stored under a key is kept; later puts for the same key are skipped.
		if (getBitmapFromCache(key) == null) {

			mMemCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromCache(String key) {
		return mMemCache.get(key);
	}

	public Bitmap processBitmap( String filename) {
		Bitmap bitmap = null;

		// Null or empty names return null without touching the cache.
		if (filename == null || filename.equals("")) {
			return bitmap;
		}

		bitmap = getBitmapFromCache(filename);
		if (bitmap == null) {
			BitmapFactory.Options bfo = new BitmapFactory.Options();

			// This pass fills outWidth and outHeight without allocating pixels.
			bfo.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filename, bfo);
			bfo.inSampleSize = Util.calculateInSampleSize(bfo, mImageWidth, mImageHeight);

			bfo.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(filename, bfo);

			if (bitmap != null) {
				addBitmapToCache(filename, bitmap);
			}
		}
		return bitmap;
	}
}
