/*
 * Holds the view-id and task-id bookkeeping that ILazyLoadView requires, so a view can forward
 * those calls to it; its onTaskLoad does nothing and loadFromCache always reports a miss.
 */
package net.ralnovik.base.multitasking;

import android.util.Log;
import android.view.View;

import java.util.UUID;

public class LazyLoadViewDelegate implements ILazyLoadView {
    View mView;
    private String mTaskViewId;
    private String mTaskId;

    public LazyLoadViewDelegate(View view) {
        mView = view;
        // A random UUID gives each delegate a distinct id for ViewCache and for the task map.
        mTaskViewId = UUID.randomUUID().toString();
        Log.d(LazyLoadManager.TAG, "task view id:" + mTaskViewId);
    }

    @Override
    public String getTaskViewId() {
        return mTaskViewId;
    }

    @Override
    public void onTaskLoad(Object taskResult) {
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public boolean loadFromCache(Object object) {
        return false;
    }

    @Override
    public void setCurrentTaskId(String taskId) {
        this.mTaskId = taskId;
    }

    @Override
    public String getCurrentTaskId() {
        return this.mTaskId;
    }
}
