/*
 * Contract for a view filled by background tasks: a stable view id, a current task id, a cache
 * lookup and a result callback.
 */
package net.ralnovik.base.multitasking;

import android.view.View;

public interface ILazyLoadView {
    public void onTaskLoad(Object taskResult);

    public String getCurrentTaskId();

    public void setCurrentTaskId(String taskId);

    public String getTaskViewId();

    public View getView();

    public boolean loadFromCache(Object lazyLoadTaskParam);

}
