/*
 * Guides the user through drawing an unlock pattern twice. Once both drawings match, it stores the
 * pattern's SHA-1 digest as the lock. Two fields drive the flow. mCurrentStep moves from STEP_1 to
 * STEP_2 when the positive button is pressed after a valid first drawing. mIsClear decides whether
 * the negative button redraws or leaves the screen. The pattern view's callbacks update the text,
 * the buttons and the display mode, and the button handlers then advance, reset or save. On
 * confirmation it writes the digest and lock type to shared preferences, returns RESULT_OK and
 * broadcasts the change.
 */
package net.ralnovik.lock4whatsapp.modules.pattern;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.app.BaseActivity;
import net.ralnovik.lock4whatsapp.app.Constants;
import net.ralnovik.lock4whatsapp.utils.L;
import net.ralnovik.lock4whatsapp.utils.Utils;
import net.ralnovik.lock4whatsapp.widget.lockpattern.LockPatternUtils;
import net.ralnovik.lock4whatsapp.widget.lockpattern.LockPatternView;

public class LockPatternSetupActivity extends BaseActivity implements LockPatternView.OnPatternListener, View.OnClickListener {
    /**
     * Values for mCurrentStep: STEP_1 records the first drawing and STEP_2 checks the repeat
     * against it.
     */
    static final int STEP_1 = 0;
    static final int STEP_2 = 1;

    LockPatternView mLockPatternView;
    TextView mInfoText;
    AppCompatButton mNegativeButton;
    AppCompatButton mPositiveButton;

    /**
     * Set only by an accepted step-one drawing. STEP_2 is reachable only through the positive
     * button, which is enabled only after that, so this is non-null whenever step two compares
     * against it.
     */
    private String mPatternSha1;
    private int mCurrentStep = STEP_1;
    /**
     * True while the negative button reads "clear" after a step-one drawing; false makes it cancel
     * the whole activity.
     */
    private boolean mIsClear = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pattern_setup);
        initToolbar();
        mInfoText = (TextView) findViewById(R.id.text_info);
        mLockPatternView = (LockPatternView) findViewById(R.id.lock_pattern_view);
        // This activity receives every drawing callback, so all state changes below start here or
        // at the buttons.
        mLockPatternView.setOnPatternListener(this);
        mNegativeButton = (AppCompatButton) findViewById(R.id.btn_negative);
        mPositiveButton = (AppCompatButton) findViewById(R.id.btn_positive);
        mNegativeButton.setOnClickListener(this);
        mPositiveButton.setOnClickListener(this);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.setup_lock);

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

    @Override
    public void onPatternStart() {
        // Both buttons stay off while a gesture is in progress, so the user cannot advance or
        // clear mid-drawing.
        mInfoText.setText(R.string.release_when_done);
        mNegativeButton.setEnabled(false);
        mPositiveButton.setEnabled(false);
    }

    @Override
    public void onPatternCleared() {
        L.d("onPatternCleared");
    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
        L.d("onPatternCellAdded");
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        L.d("onPatternDetected" + pattern.size());
        // Any finished drawing enables the negative button. In step two it still reads "cancel"
        // because mIsClear is false, so pressing it there exits.
        mNegativeButton.setEnabled(true);
        if (mCurrentStep == STEP_1) {
            mIsClear = true;
            mNegativeButton.setText(R.string.clear);
            // Drawings under four cells are rejected: a 3-cell pattern shows the too-short
            // message, keeps the positive button off and leaves the view enabled for another try.
            if (pattern.size() < 4) {
                mInfoText.setText(R.string.pattern_less_4);
                mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            } else {
                mInfoText.setText(R.string.pattern_recorded);
                mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
                mPatternSha1 = LockPatternUtils.patternToSha1(pattern);
                mPositiveButton.setEnabled(true);
                L.d("pattern recorded");
                // Disabling the view stops a new gesture from replacing the recorded digest before
                // the user presses continue or clear.
                mLockPatternView.setEnabled(false);
            }
        } else if (mCurrentStep == STEP_2) {
            String inputSha1 = LockPatternUtils.patternToSha1(pattern);
            // Digests are compared, not cell lists. On a mismatch the view stays enabled and the
            // first digest is kept, so the user can simply redraw.
            if (!mPatternSha1.equals(inputSha1)) {
                mInfoText.setText(R.string.wrong_pattern);
                mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            } else {
                mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
                mInfoText.setText(R.string.your_new_pattern);
                mPositiveButton.setEnabled(true);
                mLockPatternView.setEnabled(false);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_negative:
                onNegative();
                break;

            case R.id.btn_positive:
                onPositive();
                break;
        }
    }

    private void onPositive() {
        if (mCurrentStep == STEP_1) {
            // Entering step two re-enables and empties the view and turns the negative button back
            // into cancel. A later negative press then leaves instead of clearing.
            mCurrentStep = STEP_2;
            mLockPatternView.setEnabled(true);
            mLockPatternView.clearPattern();
            mInfoText.setText(R.string.draw_again);
            mIsClear = false;
            mNegativeButton.setText(R.string.cancel);
            mPositiveButton.setEnabled(false);
            mPositiveButton.setText(R.string.confirm);
        } else {
            // Both values go into one apply(), so the pattern and the lock type are stored
            // together.
            SharedPreferences.Editor editor = Constants.SharedPrefs.get(getApplicationContext()).edit();
            editor.putString(Constants.SharedPrefs.LOCK_PATTERN, mPatternSha1)
                    .putInt(Constants.SharedPrefs.LOCK_TYPE, Constants.LockType.PATTERN)
                    .apply();
            setResult(RESULT_OK);
            finish();
            Toast.makeText(this, R.string.pattern_setup_success, Toast.LENGTH_SHORT).show();
            // apply() updates the in-memory preferences at once, so anything reacting to this
            // broadcast in the same process already sees the new pattern.
            Utils.broadcastPatternSetup(getApplicationContext());
        }
    }

    private void onNegative() {
        // Resets to a fresh step-one drawing. The old digest stays in mPatternSha1 until the next
        // accepted drawing overwrites it, and the positive button stays off until then.
        if (mIsClear) {
            mLockPatternView.setEnabled(true);
            mLockPatternView.clearPattern();
            mIsClear = false;
            mNegativeButton.setText(R.string.cancel);
            mPositiveButton.setEnabled(false);
        } else {
            finish();
        }
    }
}
