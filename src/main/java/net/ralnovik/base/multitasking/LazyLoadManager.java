/*
 * Starts background loads for views and merges requests that share a task id, so one task serves
 * every view waiting on it. lazyLoad first asks the view's own cache, then tries to join a pending
 * task, and only otherwise links the view under a new id and builds the task reflectively. The
 * task map, keyed by the parameter's toString, is shared with LazyLoadTask, which removes its
 * entry when it finishes and reaches the linked views through ViewCache.
 */
package net.ralnovik.base.multitasking;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ThreadPoolExecutor;

public class LazyLoadManager {

    public static final String TAG = "lazy_load";
    public static LazyLoadManager INSTANCE;

    /**
     * Runs every task whose getType is not TYPE_NORMAL; shutdown stops this pool with shutdownNow,
     * which drops queued tasks and interrupts running ones.
     */
    private final ThreadPoolExecutor mNetworkExecutor = ThreadPoolFactory.newNetworkPoolExecutor();
    private final ThreadPoolExecutor mSmallExecutor = ThreadPoolFactory.newSmallPoolExecutor();
    //mTaskLinkMap: key: task id, value: task view ids
    public final HashMap<String, HashSet<String>> mTaskLinkMap = new HashMap<>();


    public static synchronized LazyLoadManager getInstance() {
        if (INSTANCE == null)
            INSTANCE = new LazyLoadManager();
        return INSTANCE;
    }

    private LazyLoadManager() {
    }

    public void lazyLoad(ILazyLoadView view, Class<? extends LazyLoadTask> lazyLoadTaskClass,
                         Object taskParameter) {
        Log.d(TAG, "lazyload:" + taskParameter);

        //get from cache
        if (view.loadFromCache(taskParameter)) {
            Log.d(TAG, "get view from cache:" + taskParameter);
            // A pending task for the view's earlier id must no longer fill it.
            view.setCurrentTaskId(taskParameter.toString());
            return;
        }

        // Joining an existing entry starts no second task; the task already running will also
        // notify this view.
        if (linkExistTask(taskParameter, view)) {
            Log.d(TAG, "link exist task." + taskParameter);
            return;
        }

        Log.d(TAG, "do task:" + taskParameter);

        //不存在的新任务
        try {
            // The view is linked before the task is submitted, so the map entry already exists
            // when the task's run removes it.
            linkTask(taskParameter, view);

            // The task class needs a public constructor taking (ILazyLoadView, Object); if it has
            // none, or construction fails, the exception is only logged and no task is run.
            Constructor<? extends
                    LazyLoadTask> constructor = lazyLoadTaskClass.getConstructor(
                    ILazyLoadView.class, Object.class);
            LazyLoadTask task = constructor.newInstance(view, taskParameter);
            this.doTask(task);

        } catch (NoSuchMethodException e) {
            Log.d(TAG, "lazyLoad: " + e.toString());
        } catch (InvocationTargetException e) {
            Log.d(TAG, "lazyLoad: " + e.toString());
        } catch (InstantiationException e) {
            Log.d(TAG, "lazyLoad: " + e.toString());
        } catch (IllegalAccessException e) {
            Log.d(TAG, "lazyLoad: " + e.toString());
        }
    }

    /**
     * put replaces any earlier entry for this id with a set holding only this view.
     */
    public synchronized void linkTask(Object taskParam, ILazyLoadView lazyLoadView) {
        String taskId = taskParam.toString();
        HashSet<String> viewIds = new HashSet<>();
        viewIds.add(lazyLoadView.getTaskViewId());

        //set current task id on this view
        lazyLoadView.setCurrentTaskId(taskId);

        //cache this view
        ViewCache.getInstance().cache(lazyLoadView);

        //圈到任务映射表里
        mTaskLinkMap.put(taskId, viewIds);
    }

    /**
     * 与已存在的任务关联
     */
    public synchronized boolean linkExistTask(Object taskParam, ILazyLoadView lazyLoadView) {
        boolean flag = false;
        String taskId = taskParam.toString();

        if (mTaskLinkMap.containsKey(taskId)) {
            //set current task id
            //如果多次call lazyload 的时候，只更新最后一次的taskId
            //这样的话，包含删掉的任务在浮层中的view的task也会被执行，但是view已经无法引用到了。
            //除非当前view的taskId等于当前待执行的taskId,才执行执行完任务之后的任务。

            HashSet<String> viewIds = mTaskLinkMap.get(taskId);
            viewIds.add(lazyLoadView.getTaskViewId());

            lazyLoadView.setCurrentTaskId(taskId);
            ViewCache.getInstance().cache(lazyLoadView);
            flag = true;
        }
        return flag;
    }

    /**
     * Called by a finished task; returns null when the id was never linked or has already been
     * removed.
     */
    public synchronized HashSet<String> removeExistTask(String taskId) {
        return this.mTaskLinkMap.remove(taskId);
    }

    /**
     * A task reporting TYPE_NORMAL goes to the small pool, and any other type, such as
     * TYPE_NETWORK, goes to the network pool.
     */
    public void doTask(LazyLoadTask task) {
        if (task.getType() == LazyLoadTask.TYPE_NORMAL)
            this.mSmallExecutor.execute(task);
        else
            this.mNetworkExecutor.execute(task);
    }

    public void shutdown() {
        this.mSmallExecutor.shutdown();
        this.mNetworkExecutor.shutdownNow();
    }
}
