/*
 * Checks a typed safe PIN against the stored digest. On a match, it turns the lock off and
 * restarts the main screen in a fresh task. The input is hashed with MD5 hex exactly as
 * PasswordResetSetupActivity stores SAFE_PIN, so only digests are compared.
 */
package net.ralnovik.lock4whatsapp.modules.pwreset;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.app.BaseFragment;
import net.ralnovik.lock4whatsapp.app.Constants;
import net.ralnovik.lock4whatsapp.modules.main.LockMainActivity;

import repack.org.apache.commons.codec.digest.DigestUtils;

public class PinResetFragment extends BaseFragment implements View.OnClickListener {
    EditText mPinEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pin_reset, container, false);
        view.findViewById(R.id.btn_reset).setOnClickListener(this);
        mPinEdit = (EditText) view.findViewById(R.id.edit_pin_code);
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_reset:
                unlock();
                break;
        }
    }

    private void unlock() {
        String unlockPin = mPinEdit.getText().toString();
        // Empty input is ignored without any message.
        if (!TextUtils.isEmpty(unlockPin)) {
            SharedPreferences sharedPreferences = Constants.SharedPrefs.get(getContext());
            String safePin = sharedPreferences.getString(Constants.SharedPrefs.SAFE_PIN, "");
            String md5 = DigestUtils.md5Hex(unlockPin);
            if (!md5.equals(safePin)) {
                Toast.makeText(getContext(), R.string.safe_pin_code_error, Toast.LENGTH_SHORT).show();
            } else {
                // The lock is switched off before the main activity starts. apply() updates the
                // in-memory value immediately, so that activity already reads it as disabled.
                sharedPreferences.edit().putBoolean(Constants.SharedPrefs.IS_ENABLED, false).apply();
                Intent intent = new Intent(getContext(), LockMainActivity.class);
                // NEW_TASK combined with CLEAR_TASK discards the current task, so back cannot
                // return to this reset screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }
}
