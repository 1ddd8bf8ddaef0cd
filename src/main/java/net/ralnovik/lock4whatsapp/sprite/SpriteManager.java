/*
 * Keeps one lock overlay per process in the system window manager, covering whatever package the
 * caller names. showLockSprite builds the layout once per package with a PIN or pattern controller
 * and reuses it while that package returns. The controller calls unlock() on the right input,
 * which records the package in mPausedName, removes the window and notifies the listener.
 * onLockChanged forces a rebuild and reset re-arms the lock.
 */
package net.ralnovik.lock4whatsapp.sprite;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.app.Constants;
import net.ralnovik.lock4whatsapp.sprite.controller.PatternLockController;
import net.ralnovik.lock4whatsapp.sprite.controller.PinLockController;

/**
 * Shows the lock overlay (the "sprite") over a locked package in a window of its own. The right
 * input hides it and pauses the lock for that package until reset() is called.
 */
public class SpriteManager {

    public interface OnUnlockListener {
        void unlock();
    }

    /**
     * Created on the first getInstance call from the application context, so the singleton does
     * not keep the caller's activity or service alive.
     */
    private static SpriteManager INSTANCE;

    private final Context mContext;
    private final WindowManager mWindowManager;
    private OnUnlockListener mOnUnlockListener;
    private View mSpriteView;
    private String mSpritePackage;
    /**
     * True between addView and removeView; checked on both sides so the same view is never added
     * or removed twice.
     */
    private boolean mIsShowing;
    /**
     * Package unlocked last; read and written only under the instance lock.
     */
    private String mPausedName;

    public static synchronized SpriteManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new SpriteManager(context.getApplicationContext());
        }
        return INSTANCE;
    }

    private SpriteManager(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void setOnUnLockListener(OnUnlockListener listener) {
        mOnUnlockListener = listener;
    }

    public synchronized String getPausedName() {
        return mPausedName;
    }

    /**
     * Forgets the unlocked package, so it is locked again the next time it comes on top.
     */
    public synchronized void reset() {
        mPausedName = null;
    }

    /**
     * Covers the package with the lock of the stored lock type, unless the lock already shows or
     * the package was unlocked and has stayed on top since.
     */
    public void showLockSprite(String packageName) {
        // Example: after unlock() for package A, calls for A return here until reset(), while a
        // call for B still shows the lock.
        if (mIsShowing || packageName.equals(getPausedName())) {
            return;
        }
        // A new package needs a new build, since the controller and icon are bound to the package
        // when the layout is inflated.
        if (mSpriteView == null || !packageName.equals(mSpritePackage)) {
            buildSprite(packageName);
        }
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        mWindowManager.addView(mSpriteView, params);
        mIsShowing = true;
    }

    private void buildSprite(String packageName) {
        // Read on every build, so a changed lock type takes effect at the next rebuild; any value
        // but PIN, UNDEFINED included, gets the pattern layout.
        int lockType = Constants.SharedPrefs.get(mContext).getInt(Constants.SharedPrefs.LOCK_TYPE,
                Constants.LockType.UNDEFINED);
        if (lockType == Constants.LockType.PIN) {
            mSpriteView = LayoutInflater.from(mContext).inflate(R.layout.layout_lock_pin, null);
            PinLockController controller = new PinLockController();
            controller.setView(mSpriteView);
            controller.setPackageName(packageName);
        } else {
            mSpriteView = LayoutInflater.from(mContext).inflate(R.layout.layout_lock_pattern, null);
            PatternLockController controller = new PatternLockController();
            controller.setView(mSpriteView);
            controller.setPackageName(packageName);
        }
        mSpritePackage = packageName;
    }

    public void hideLockSprite() {
        if (mIsShowing) {
            mWindowManager.removeView(mSpriteView);
            mIsShowing = false;
        }
    }

    /**
     * The pattern or PIN changed: the next overlay is built anew for the current lock type.
     */
    public void onLockChanged() {
        hideLockSprite();
        // Dropping the view makes the next show rebuild and re-read the lock type; hiding first
        // keeps the old view from staying attached.
        mSpriteView = null;
    }

    /**
     * Called by the overlay's controller on the right input.
     */
    public void unlock() {
        synchronized (this) {
            mPausedName = mSpritePackage;
        }
        hideLockSprite();
        if (mOnUnlockListener != null) {
            mOnUnlockListener.unlock();
        }
    }
}
