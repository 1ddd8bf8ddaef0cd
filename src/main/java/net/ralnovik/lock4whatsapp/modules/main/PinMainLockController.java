/*
 * Checks the typed PIN on the lock over the main screen. A match hides the lock view and
 * broadcasts ACTION_MAIN_UNLOCK locally. A mismatch sets mInputPause, turns the input text
 * orange-red and posts the clear runnable after 1000 ms.
 */
package net.ralnovik.lock4whatsapp.modules.main;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import net.ralnovik.lock4whatsapp.app.Constants;
import net.ralnovik.lock4whatsapp.sprite.controller.PinLockController;
import net.ralnovik.lock4whatsapp.utils.Utils;

public class PinMainLockController extends PinLockController {

    @Override
    protected void checkPin() {
        if(Utils.isPinMatch(mContext, mExistNumber.toString())){
            mTheView.setVisibility(View.GONE);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(Constants.Actions.ACTION_MAIN_UNLOCK));
        }else {
            mInputPause = true;
            mInputText.setTextColor(0xFFFF5621);
            mInputText.postDelayed(mClearRunnable, 1000);
        }
    }
}
