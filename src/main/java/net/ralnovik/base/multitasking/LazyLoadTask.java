/*
 * Base for a background load whose result is cached and then posted to the main thread for every
 * view linked under the same task id. Subclasses supply doInBackground and cacheResult, and may
 * override getType to choose the pool.
 */
package net.ralnovik.base.multitasking;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;

public abstract class LazyLoadTask implements Runnable {
    private static final String TAG = "lazy_load";
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_NETWORK = 1;

    public String mTaskId;
    private static Handler sMainHandler;
    private Object mTaskResult;

    public LazyLoadTask(Object taskParameter) {
        mTaskId = taskParameter.toString();
        // The main-thread handler is created once, on first construction, under a class lock so
        // that concurrent constructors share the same handler.
        synchronized (LazyLoadTask.class) {
            if (sMainHandler == null)
                sMainHandler = new Handler(Looper.getMainLooper());
        }
    }

    @Override
    public void run() {
        this.mTaskResult = doInBackground();
        // A null result is not cached but is still delivered to the linked views.
        if (this.mTaskResult != null)
            cacheResult(this.mTaskResult);

        HashSet<String> taskViewIds = LazyLoadManager.getInstance().removeExistTask(mTaskId);
        if (taskViewIds != null) {
            for (String viewId : taskViewIds) {
                final ILazyLoadView lazyLoadView = ViewCache.getInstance().get(viewId);
                if (lazyLoadView != null) {
                    if (lazyLoadView.getView() == null)
                        continue;
                    // Only a view whose current task id still matches receives the result; a view
                    // rebound to another parameter since it was linked is skipped.
                    if (mTaskId.equals(lazyLoadView.getCurrentTaskId())){
                        sMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                lazyLoadView.onTaskLoad(mTaskResult);
                            }
                        });
                    }
                }
            }
        }
    }

    public int getType() {
        return TYPE_NORMAL;
    }

    public abstract Object doInBackground();

    public abstract void cacheResult(Object paramObj);
}
