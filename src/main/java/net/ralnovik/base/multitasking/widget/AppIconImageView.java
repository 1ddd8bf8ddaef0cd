/*
 * Image view that loads an installed app's icon by package name in the background and forwards
 * lazy-load bookkeeping to a delegate. loadFromCache checks a shared LRU drawable cache. On a
 * miss, AppIconLoadTask looks up the package's icon and stores it in that cache under the package
 * name, and the result reaches onTaskLoad on the main thread.
 */
package net.ralnovik.base.multitasking.widget;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import net.ralnovik.base.multitasking.ILazyLoadView;
import net.ralnovik.base.multitasking.LazyLoadManager;
import net.ralnovik.base.multitasking.LazyLoadTask;
import net.ralnovik.base.multitasking.LazyLoadViewDelegate;

public class AppIconImageView extends ImageView implements ILazyLoadView {

    /**
     * The budget is 4194304 units as counted by sizeOf: intrinsic width times height times 4. A
     * 48x48 icon counts 48*48*4 = 9216, so about 455 such icons fit.
     */
    public static LruCache<String, Drawable> sDrawableCache = new LruCache<String, Drawable>(
            4194304) {
        @Override
        protected int sizeOf(String key, Drawable drawable) {
            return drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * 4;
        }
    };
    private LazyLoadViewDelegate mLazyLoadViewDelegate;

    public AppIconImageView(Context context) {
        super(context);
        init();
    }

    public AppIconImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    void init() {
        // Both constructors call this, so every instance has a delegate before any interface
        // method runs.
        mLazyLoadViewDelegate = new LazyLoadViewDelegate(this);
    }

    @Override
    public String getTaskViewId() {
        return mLazyLoadViewDelegate.getTaskViewId();
    }

    @Override
    public void onTaskLoad(Object taskResult) {
        Log.d(LazyLoadManager.TAG, "onTaskLoad view:" + getTaskViewId() + " " + (taskResult == null));
        // A null or non-Drawable result clears the image, since resource id 0 sets no drawable.
        if (taskResult == null || !(taskResult instanceof Drawable)) {
            setImageResource(0);
            return;
        }
        setImageDrawable((Drawable) taskResult);
    }

    @Override
    public View getView() {
        return mLazyLoadViewDelegate.getView();
    }

    @Override
    public boolean loadFromCache(Object object) {
        boolean flag = false;
        // The key is the parameter's toString, which matches the package name AppIconLoadTask
        // caches under when the parameter is a String.
        Drawable drawable = sDrawableCache.get(object.toString());
        if (drawable != null) {
            setImageDrawable(drawable);
            flag = true;
        } else {
            // On a miss the old image is cleared, so a reused view does not keep showing an
            // earlier icon while the load runs.
            setImageBitmap(null);
        }
        return flag;
    }

    @Override
    public void setCurrentTaskId(String taskId) {
        mLazyLoadViewDelegate.setCurrentTaskId(taskId);
    }

    @Override
    public String getCurrentTaskId() {
        return mLazyLoadViewDelegate.getCurrentTaskId();
    }

    /**
     * Empties the icon cache shared by every instance.
     */
    public static void cleanCache() {
        sDrawableCache.evictAll();
    }

    public static class AppIconLoadTask extends LazyLoadTask {
        String mPackageName;
        PackageManager mPackageManager;

        /**
         * @param packageName  taskParameter: the package name whose icon is loaded
         */
        public AppIconLoadTask(ILazyLoadView lazyLoadView, Object packageName) {
            // A non-String parameter makes this cast throw; newInstance wraps that in
            // InvocationTargetException, which lazyLoad logs.
            super(packageName);
            this.mPackageName = ((String) packageName);
            // The package manager is taken from the view's context on the constructing thread and
            // is used later in doInBackground.
            this.mPackageManager = lazyLoadView.getView().getContext().getPackageManager();
        }

        @Override
        public void cacheResult(Object taskResult) {
            AppIconImageView.sDrawableCache.put(this.mPackageName, (Drawable) taskResult);
        }

        @Override
        public Object doInBackground() {
            Drawable drawable = null;
            try {
                PackageInfo packageInfo = this.mPackageManager.getPackageInfo(this.mPackageName, 0);
                drawable = packageInfo.applicationInfo.loadIcon(this.mPackageManager);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return drawable;
        }
    }
}
