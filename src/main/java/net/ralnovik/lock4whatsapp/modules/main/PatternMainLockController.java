/*
 * Checks a drawn pattern on the lock shown over the app's own main screen. A match hides the lock
 * view and sends ACTION_MAIN_UNLOCK through LocalBroadcastManager. A miss switches the pattern
 * view to the Wrong display mode and posts the inherited clear runnable after 3000 ms.
 */
package net.ralnovik.lock4whatsapp.modules.main;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import java.util.List;

import net.ralnovik.lock4whatsapp.app.Constants;
import net.ralnovik.lock4whatsapp.sprite.controller.PatternLockController;
import net.ralnovik.lock4whatsapp.utils.L;
import net.ralnovik.lock4whatsapp.utils.Utils;
import net.ralnovik.lock4whatsapp.widget.lockpattern.LockPatternUtils;
import net.ralnovik.lock4whatsapp.widget.lockpattern.LockPatternView;

public class PatternMainLockController extends PatternLockController {

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        if(Utils.isPatternMatch(mContext, pattern)){
            mTheView.setVisibility(View.GONE);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(Constants.Actions.ACTION_MAIN_UNLOCK));
        }else {
            // Logs only the SHA-1 of the rejected pattern.
            L.d("the pattern not match" + LockPatternUtils.patternToSha1(pattern));
            mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            mLockPatternView.postDelayed(mClearRunnable, 3000);
        }
    }
}
