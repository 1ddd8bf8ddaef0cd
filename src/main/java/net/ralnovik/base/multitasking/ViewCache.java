/*
 * Maps view ids to weak references of lazily loaded views, so finished tasks can find their views
 * without keeping them alive.
 */
package net.ralnovik.base.multitasking;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ViewCache {
    public static ViewCache INSTANCE;
    private final HashMap<String, WeakReference<ILazyLoadView>> mViewCacheMap = new HashMap<>();

    public static synchronized ViewCache getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ViewCache();
        }
        return INSTANCE;
    }

    private ViewCache() {
    }

    public synchronized void cache(ILazyLoadView view) {
        String lazyLoadViewId = view.getTaskViewId();
        // The first registration for an id wins; later calls with the same id keep the existing
        // reference.
        if (mViewCacheMap.containsKey(lazyLoadViewId)) {
            return;
        }
        mViewCacheMap.put(lazyLoadViewId, new WeakReference<>(view));
    }

    public synchronized ILazyLoadView get(String id) {
        WeakReference<ILazyLoadView> viewWeakReference = mViewCacheMap.get(id);
        if (viewWeakReference == null) {
            return null;
        }
        ILazyLoadView view = viewWeakReference.get();
        // A cleared reference is dropped from the map during lookup, and null is returned.
        if (view == null) {
            mViewCacheMap.remove(id);
        }
        return view;
    }
}
