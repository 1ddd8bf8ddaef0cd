/*
 * Routes the twelve keys of a number-pad view to one listener as key codes: 0–9 for digits, or
 * NUMBER_BACK or NUMBER_DELETE. The static input helper applies these codes to a caller-owned
 * StringBuilder. The pad itself therefore holds no typed text, only its listener.
 */
package net.ralnovik.lock4whatsapp.modules.pin;

import android.view.View;

import net.ralnovik.lock4whatsapp.R;

public class NumberPadManager implements View.OnClickListener {

    /**
     * Negative so they never clash with digits; input() treats any key >= 0 as a digit.
     */
    public static final int NUMBER_BACK = -1;
    public static final int NUMBER_DELETE = -2;

    /**
     * Every id here must exist under the view passed to the constructor; otherwise findViewById
     * returns null and init throws on setOnClickListener.
     */
    private static final int[] IDS = new int[]{R.id.number_0, R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_4,
            R.id.number_5, R.id.number_6, R.id.number_7, R.id.number_8, R.id.number_9, R.id.number_back, R.id.number_delete};

    private OnNumberClickListener mOnNumberClickListener;

    public interface OnNumberClickListener {
        void onClick(int number);
    }

    public NumberPadManager(View v) {
        init(v);
    }

    private void init(View v) {
        for (int id : IDS) {
            v.findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.number_0) {
            id = 0;
        } else if (id == R.id.number_1) {
            id = 1;
        } else if (id == R.id.number_2) {
            id = 2;
        } else if (id == R.id.number_3) {
            id = 3;
        } else if (id == R.id.number_4) {
            id = 4;
        } else if (id == R.id.number_5) {
            id = 5;
        } else if (id == R.id.number_6) {
            id = 6;
        } else if (id == R.id.number_7) {
            id = 7;
        } else if (id == R.id.number_8) {
            id = 8;
        } else if (id == R.id.number_9) {
            id = 9;
        } else if (id == R.id.number_back) {
            id = NUMBER_BACK;
        } else if (id == R.id.number_delete) {
            id = NUMBER_DELETE;
        }
        // Clicks that arrive before a listener is set are dropped.
        if (mOnNumberClickListener != null) {
            mOnNumberClickListener.onClick(id);
        }
    }

    /**
     * Applies a key to a PIN being typed: a digit is added while there are fewer than 4, delete
     * removes the last one.
     */
    public static void input(StringBuilder number, int key) {
        // Examples: "12" with key 7 becomes "127". "1234" with key 5 stays "1234". Delete on an
        // empty builder does nothing. NUMBER_BACK never changes the builder.
        if (key >= 0) {
            if (number.length() < 4) {
                number.append(key);
            }
        } else if (key == NUMBER_DELETE) {
            if (number.length() > 0) {
                number.deleteCharAt(number.length() - 1);
            }
        }
    }

    public void setOnNumberClickListener(OnNumberClickListener l) {
        mOnNumberClickListener = l;
    }
}
