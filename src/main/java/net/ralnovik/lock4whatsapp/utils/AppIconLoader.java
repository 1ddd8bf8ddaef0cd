/*
 * Shows an installed package's launcher icon in an ImageView, taking it from a size-bounded
 * in-memory LRU cache when present and otherwise loading it through PackageManager on a background
 * AsyncTask. The view's tag records the package it was last asked to show, so a late result only
 * lands in a view that still wants it. loadIcon and onPostExecute touch the view and the cache on
 * the main thread.
 */
package net.ralnovik.lock4whatsapp.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

/**
 * Loads app icons in a deferred mode and caches them in memory so that it reduces the 
 * time needed when showing an icon again.
 *
 */
public class AppIconLoader{

	public Context mContext;
	public LruCache<String, Drawable> mDrawableCache;

	public AppIconLoader(Context context) {
		mContext = context;
		// Capacity is 4 MiB as estimated by sizeOf, which counts width times height times four
		// bytes, so a 192x192 icon counts as 147456.
		mDrawableCache = new LruCache<String, Drawable>(4 * 1024 * 1024) {
			@Override
			protected int sizeOf(String key, Drawable value) {
				return value.getIntrinsicWidth() * value.getIntrinsicHeight()* 4;
			}
		};
	}

	/**
	 * Clear cached icons
	 */
	public void clear() {
		mDrawableCache.evictAll();
	}

	/**
	 * Load icon of the app.
	 * @param imageView
	 * @param packageName
	 */
	public void loadIcon(final ImageView imageView, final String packageName) {
		
		// Set before anything else so onPostExecute can tell whether the view was reused for
		// another package before the load finished.
		imageView.setTag(packageName);
		Drawable drawable = mDrawableCache.get(packageName);
		if(drawable != null) {
			imageView.setImageDrawable(drawable);
			return;
		}

		imageView.setImageDrawable(null);

		// Load icon in background
		AsyncTask<Void, Void, Drawable> asyncTask = new AsyncTask<Void, Void, Drawable>() {

			@Override
			protected Drawable doInBackground(Void... params) {

				Drawable drawable;

				PackageManager pm = mContext.getPackageManager();
				try {
					PackageInfo applicationInfo = pm.getPackageInfo(packageName, 0);
					drawable = applicationInfo.applicationInfo.loadIcon(pm);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					drawable = null;
				}

				return drawable;
			}

			@Override
			protected void onPostExecute(Drawable result) {

				if (result != null) {
					mDrawableCache.put(packageName, result);
					// A reused view whose tag now names another package keeps its own icon, though
					// this result is still cached.
					if(imageView.getTag().equals(packageName)) {
						imageView.setImageDrawable(result);
					}
				}
			}
		};
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncTask.execute();
		}
	}
	
}
