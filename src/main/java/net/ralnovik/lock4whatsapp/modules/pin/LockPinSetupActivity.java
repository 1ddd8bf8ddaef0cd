/*
 * Collects a four-digit PIN twice from an on-screen number pad. When both entries match, it stores
 * the PIN's MD5 hex digest as the lock. Keys arrive through onClick(int) and are applied to
 * mExistNumber by NumberPadManager.input. The positive button is enabled only when exactly four
 * digits are present. The first positive press moves the entry into mToBeConfirmNumber and clears
 * the field. The second press compares against it, then either clears the field or saves the
 * digest and lock type, returns RESULT_OK and broadcasts.
 */
package net.ralnovik.lock4whatsapp.modules.pin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.app.BaseActivity;
import net.ralnovik.lock4whatsapp.app.Constants;
import net.ralnovik.lock4whatsapp.utils.Utils;

import repack.org.apache.commons.codec.digest.DigestUtils;

public class LockPinSetupActivity extends BaseActivity implements NumberPadManager.OnNumberClickListener, View.OnClickListener {
    TextView mNumberText;
    Button mPositiveButton;
    TextView mTextInfo;

    /**
     * Digits currently typed; never longer than four because input() refuses further digits.
     */
    StringBuilder mExistNumber;
    /**
     * First entry awaiting confirmation; null until the first positive press, which switches
     * onBtnPositive to its confirming branch.
     */
    String mToBeConfirmNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pin_setup);
        mExistNumber = new StringBuilder();
        initToolbar();
        initViews();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.lock_pin_setup);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void initViews() {
        View numberView = findViewById(R.id.lock_pin_view);
        NumberPadManager numberPadManager = new NumberPadManager(numberView);
        numberPadManager.setOnNumberClickListener(this);
        // The back key is hidden; its code would change nothing anyway, since input() ignores
        // NUMBER_BACK.
        numberView.findViewById(R.id.number_back).setVisibility(View.INVISIBLE);

        mNumberText = (TextView) findViewById(R.id.text_input_number);
        mPositiveButton = (Button) findViewById(R.id.btn_positive);
        mPositiveButton.setOnClickListener(this);
        findViewById(R.id.btn_negative).setOnClickListener(this);

        mTextInfo = (TextView) findViewById(R.id.text_info);
    }

    @Override
    public void onClick(int number) {
        NumberPadManager.input(mExistNumber, number);
        mNumberText.setText(mExistNumber);
        // For example "123" keeps the button off and "1234" turns it on. Deleting back to "123"
        // turns it off again.
        if (mExistNumber.length() == 4) {
            mPositiveButton.setEnabled(true);
        } else {
            mPositiveButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_negative:
                // The negative button only wipes the typed digits. It keeps any first entry, so
                // during confirmation the user stays in the confirming stage.
                clear();
                break;

            case R.id.btn_positive:
                onBtnPositive();
                break;
        }
    }

    private void clear() {
        mPositiveButton.setEnabled(false);
        mExistNumber.delete(0, mExistNumber.length());
        mNumberText.setText(mExistNumber);
    }

    private void onBtnPositive() {
        // The button needs four digits, so the stored first entry is always four digits long.
        if (TextUtils.isEmpty(mToBeConfirmNumber)) {
            mToBeConfirmNumber = mExistNumber.toString();
            clear();
            mTextInfo.setText(R.string.reenter_pin_code);
            mPositiveButton.setText(R.string.done);
            Toast.makeText(this, R.string.please_reenter_pin_code, Toast.LENGTH_SHORT).show();
        } else {
            if (!mToBeConfirmNumber.equals(mExistNumber.toString())) {
                Toast.makeText(this, R.string.pin_code_not_match, Toast.LENGTH_SHORT).show();
                // A mismatch keeps the first entry; only the confirmation has to be typed again.
                clear();
            } else {
                SharedPreferences.Editor editor = Constants.SharedPrefs.get(this).edit();
                String md5Hex = DigestUtils.md5Hex(mToBeConfirmNumber);
                editor.putString(Constants.SharedPrefs.LOCK_PIN, md5Hex)
                        .putInt(Constants.SharedPrefs.LOCK_TYPE, Constants.LockType.PIN)
                        .apply();
                Toast.makeText(this, R.string.pin_code_setup_success, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
                Utils.broadcastPatternSetup(getApplicationContext());
            }
        }
    }
}
