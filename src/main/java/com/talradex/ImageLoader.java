/*
 * Subclasses supply processBitmap, which runs on one background thread. loadImage tags the view
 * with its data, serves a hit from the optional memory cache at once, and otherwise queues a load
 * whose bitmap is cached and then posted to the main thread. The view's tag is the shared state
 * that lets a late result be dropped when the view has since been given other data. addImageCache
 * must run before loads for their results to be cached.
 */
package com.talradex;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the main thread. A cached image is set at once; otherwise the loading image
 * shows until processBitmap's result arrives, which is set only if the view still wants that
 * data. Null data keeps the loading image.
 */
public abstract class ImageLoader {
	private final int mImageSize;
	private int mLoadingImage;
	/**
	 * Null until addImageCache runs; every access checks for that, so loads without a cache still
	 * work but always call processBitmap.
	 */
	private LruCache<Object, Bitmap> mMemoryCache;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * One worker, so queued loads run one after another in the order loadImage queued them.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	public ImageLoader(Context context, int imageSize) {
		mImageSize = imageSize;
	}

	protected abstract Bitmap processBitmap(Object data);

	public int getImageSize() {
		return mImageSize;
	}

	public void setLoadingImage(int resId) {
		mLoadingImage = resId;
	}

	/** A memory cache of that fraction of the VM's memory. */
	public void addImageCache(FragmentManager fragmentManager, float memoryFraction) {
		// Capacity in kilobytes: 0.1 of a 64 MB maximum heap is 0.1 × 67108864 / 1024 = 6553.6,
		// rounded to 6554.
		int kilobytes = Math.round(memoryFraction * Runtime.getRuntime().maxMemory() / 1024);
		mMemoryCache = new LruCache<Object, Bitmap>(kilobytes) {
			@Override
			protected int sizeOf(Object key, Bitmap bitmap) {
				// Sizes entries in kilobytes to match the capacity; a 100×100 ARGB_8888 bitmap of
				// 40000 bytes counts as 39, and the floor of 1 keeps tiny bitmaps from counting as
				// free.
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	public void loadImage(final Object data, final ImageView imageView) {
		// The tag is set before anything else so that the main-thread check below compares against
		// the latest request for this view.
		imageView.setTag(data);
		Bitmap cached = data == null || mMemoryCache == null ? null : mMemoryCache.get(data);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageResource(mLoadingImage);
		if (data == null) {
			return;
		}
		mExecutor.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = processBitmap(data);
				if (bitmap == null) {
					return;
				}
				if (mMemoryCache != null) {
					mMemoryCache.put(data, bitmap);
				}
				mHandler.post(new Runnable() {
					public void run() {
						// Drops the result when the view was handed other data meanwhile, as
						// happens when a list reuses it.
						if (data.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}
}
