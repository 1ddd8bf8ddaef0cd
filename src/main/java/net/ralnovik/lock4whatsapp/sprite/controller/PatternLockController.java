/*
 * Binds a LockPatternView found in the lock layout to the stored pattern check. setView must run
 * before setPackageName, since both read mTheView, and it registers this object as the view's
 * listener.
 */
package net.ralnovik.lock4whatsapp.sprite.controller;

import android.content.Context;
import android.view.View;

import java.util.List;

import net.ralnovik.base.multitasking.LazyLoadManager;
import net.ralnovik.base.multitasking.widget.AppIconImageView;
import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.sprite.SpriteManager;
import net.ralnovik.lock4whatsapp.utils.Utils;
import net.ralnovik.lock4whatsapp.widget.lockpattern.LockPatternView;

/**
 * Drives a pattern lock layout: the right pattern unlocks through SpriteManager, a wrong one is
 * shown as an error and cleared later.
 */
public class PatternLockController implements LockPatternView.OnPatternListener {
    protected Context mContext;
    protected View mTheView;
    protected LockPatternView mLockPatternView;
    /**
     * Posted on the pattern view after a wrong attempt; clearPattern also puts the view back into
     * Correct mode.
     */
    protected Runnable mClearRunnable = new Runnable() {
        @Override
        public void run() {
            mLockPatternView.clearPattern();
        }
    };

    public void setView(View view) {
        mTheView = view;
        mContext = view.getContext();
        mLockPatternView = (LockPatternView) view.findViewById(R.id.lock_pattern_view);
        mLockPatternView.setOnPatternListener(this);
    }

    /**
     * Shows the icon of the locked package.
     */
    public void setPackageName(String packageName) {
        AppIconImageView icon = (AppIconImageView) mTheView.findViewById(R.id.image_lock_icon);
        LazyLoadManager.getInstance().lazyLoad(icon, AppIconImageView.AppIconLoadTask.class, packageName);
    }

    @Override
    public void onPatternStart() {
        // Cancels a pending clear: after a wrong try at 0 s and a new pattern started at 2 s, the
        // clear would otherwise wipe the new pattern at 3 s.
        mLockPatternView.removeCallbacks(mClearRunnable);
    }

    @Override
    public void onPatternCleared() {
    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        if (Utils.isPatternMatch(mContext, pattern)) {
            // Cleared before unlocking so a reused overlay shows an empty grid the next time.
            mLockPatternView.clearPattern();
            SpriteManager.getInstance(mContext).unlock();
        } else {
            mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            // The wrong pattern stays on screen for 3000 ms unless the user starts another one
            // first.
            mLockPatternView.postDelayed(mClearRunnable, 3000);
        }
    }
}
