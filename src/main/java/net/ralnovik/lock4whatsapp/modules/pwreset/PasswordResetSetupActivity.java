/*
 * Lets the user set a four-character safe PIN and an optional email for resetting the lock, saved
 * when the done menu item is chosen. The safe PIN is stored as an MD5 hex digest under SAFE_PIN,
 * the same form PinResetFragment hashes its input into before comparing.
 */
package net.ralnovik.lock4whatsapp.modules.pwreset;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.app.BaseActivity;
import net.ralnovik.lock4whatsapp.app.Constants;

import repack.org.apache.commons.codec.digest.DigestUtils;

public class PasswordResetSetupActivity extends BaseActivity {
    EditText mPinEdit;
    EditText mEmailEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_reset_password);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.setup_lock_reset);
        mPinEdit = (EditText) findViewById(R.id.edit_pin);
        mEmailEdit = (EditText) findViewById(R.id.edit_email);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.password_reset_setup, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ones matched by neither branch.
        if (item.getItemId() == R.id.action_done) {
            onDone();
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    private void onDone() {
        String pinCode = mPinEdit.getText().toString();
        // Only the length is checked here, so any four characters the field accepts are saved.
        if (pinCode.length() != 4) {
            Toast.makeText(this, R.string.please_input_your_pin_code, Toast.LENGTH_SHORT).show();
        } else {
            String email = mEmailEdit.getText().toString();
            SharedPreferences.Editor editor = Constants.SharedPrefs.get(getApplicationContext()).edit();
            editor.putString(Constants.SharedPrefs.SAFE_PIN, DigestUtils.md5Hex(pinCode));
            // An empty field leaves any previously stored email in place rather than erasing it.
            if (!TextUtils.isEmpty(email)) {
                editor.putString(Constants.SharedPrefs.SAFE_EMAIL, email);
            }
            editor.apply();
            // The activity closes without setting a result.
            finish();
        }
    }
}
