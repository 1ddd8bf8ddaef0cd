/*
 * Binds the PIN layout to the stored PIN check: setView finds the input text, saves its colours
 * and attaches a NumberPadManager, and must run before setPackageName, which reads mTheView.
 * Digits go into mExistNumber, are echoed, and are checked when it reaches four characters.
 */
package net.ralnovik.lock4whatsapp.sprite.controller;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.TextView;

import net.ralnovik.base.multitasking.LazyLoadManager;
import net.ralnovik.base.multitasking.widget.AppIconImageView;
import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.modules.pin.NumberPadManager;
import net.ralnovik.lock4whatsapp.sprite.SpriteManager;
import net.ralnovik.lock4whatsapp.utils.Utils;

/**
 * Drives a PIN lock layout: the number pad fills up to 4 digits, then checkPin runs. The right PIN
 * unlocks through SpriteManager; a wrong one is shown as an error and cleared later.
 */
public class PinLockController implements NumberPadManager.OnNumberClickListener {
    protected Context mContext;
    protected View mTheView;
    protected TextView mInputText;
    protected StringBuilder mExistNumber = new StringBuilder();
    /**
     * True while a wrong PIN is shown; onClick drops digits then, so nothing is added to the
     * rejected entry before it clears.
     */
    protected boolean mInputPause;
    private ColorStateList mInputColors;
    protected Runnable mClearRunnable = new Runnable() {
        @Override
        public void run() {
            clearInput();
        }
    };

    public void setView(View view) {
        mTheView = view;
        mContext = view.getContext();
        mInputText = (TextView) view.findViewById(R.id.text_input_number);
        // Saved before any colour change so clearInput can put back the layout's own colours after
        // the error colour.
        mInputColors = mInputText.getTextColors();
        new NumberPadManager(view).setOnNumberClickListener(this);
        view.findViewById(R.id.number_back).setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the icon of the locked package.
     */
    public void setPackageName(String packageName) {
        AppIconImageView icon = (AppIconImageView) mTheView.findViewById(R.id.image_lock_icon);
        LazyLoadManager.getInstance().lazyLoad(icon, AppIconImageView.AppIconLoadTask.class, packageName);
    }

    @Override
    public void onClick(int number) {
        if (mInputPause) {
            return;
        }
        NumberPadManager.input(mExistNumber, number);
        mInputText.setText(mExistNumber);
        // The check runs when the entry length is exactly four, e.g. on the fourth digit pressed.
        if (mExistNumber.length() == 4) {
            checkPin();
        }
    }

    protected void checkPin() {
        if (Utils.isPinMatch(mContext, mExistNumber.toString())) {
            // Cleared first so a reused overlay opens with an empty entry.
            clearInput();
            SpriteManager.getInstance(mContext).unlock();
        } else {
            mInputPause = true;
            mInputText.setTextColor(0xFFFF5621);
            // After 1000 ms clearInput ends the pause, empties the entry and restores the colours.
            mInputText.postDelayed(mClearRunnable, 1000);
        }
    }

    private void clearInput() {
        mInputPause = false;
        mExistNumber.setLength(0);
        mInputText.setText(mExistNumber);
        mInputText.setTextColor(mInputColors);
    }
}
