/*
 * Shows the settings screen, where two switches restore their state from the app's shared
 * preferences and write each change back at once. The hide-app switch also enables or disables the
 * LockMainActivityAlias component through Utils. The password-reset button opens
 * PasswordResetSetupActivity, and the action bar's Up arrow closes the screen.
 */
package net.ralnovik.lock4whatsapp.modules.settings;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.app.BaseActivity;
import net.ralnovik.lock4whatsapp.app.Constants;
import net.ralnovik.lock4whatsapp.modules.main.LockMainActivityAlias;
import net.ralnovik.lock4whatsapp.modules.pwreset.PasswordResetSetupActivity;
import net.ralnovik.lock4whatsapp.utils.Utils;

public class SettingsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener,
    View.OnClickListener{

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    setTitle(R.string.settings);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    SharedPreferences sharedPreferences = Constants.SharedPrefs.get(getApplicationContext());

    SwitchCompat switchScreenOffEnableLock = (SwitchCompat) findViewById(R.id.switch_screen_off_enable_lock);
    // Switches start unchecked, so only a stored true needs restoring; a missing key counts as
    // false.
    if (sharedPreferences.getBoolean(Constants.SharedPrefs.RE_ENABLE_LOCK_SCREEN_OFF, false)) {
      switchScreenOffEnableLock.setChecked(true);
    }
    // The listener is attached after the saved state is restored, so restoring does not fire
    // onCheckedChanged and rewrite the preference or toggle the component.
    switchScreenOffEnableLock.setOnCheckedChangeListener(this);

    SwitchCompat switchHideApp = (SwitchCompat) findViewById(R.id.switch_hide_app);
    if (sharedPreferences.getBoolean(Constants.SharedPrefs.HIDE_APP, false)) {
      switchHideApp.setChecked(true);
    }
    switchHideApp.setOnCheckedChangeListener(this);

    findViewById(R.id.btn_password_reset).setOnClickListener(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // Only Up is consumed here, by finishing; any other item gets whatever the superclass returns.
    boolean consumed = true;
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
      default:
        consumed = super.onOptionsItemSelected(item);
        break;
    }
    return consumed;
  }

  @Override
  public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

    // One listener serves both switches, so the source is told apart by view id.
    if (compoundButton.getId() == R.id.switch_screen_off_enable_lock) {

      // apply() writes in the background. LockService reads this key on each screen-off event, so
      // a change takes effect at the next screen-off.
      Constants.SharedPrefs.get(getApplicationContext())
          .edit()
          .putBoolean(Constants.SharedPrefs.RE_ENABLE_LOCK_SCREEN_OFF, checked).apply();

    } else if (compoundButton.getId() == R.id.switch_hide_app) {

      Constants.SharedPrefs.get(getApplicationContext())
          .edit()
          .putBoolean(Constants.SharedPrefs.HIDE_APP, checked).apply();

      // The stored flag and the component state change together: checked disables the alias and
      // unchecked enables it, so the switch restored in onCreate reflects the last choice.
      if (checked) {
        Utils.disableComponent(getApplicationContext(), new ComponentName(this, LockMainActivityAlias.class));
      } else {
        Utils.enableComponent(getApplicationContext(), new ComponentName(this, LockMainActivityAlias.class));
      }

    } else if (compoundButton.getId() == R.id.switch_unlock_boost) {

    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {

      // This button is the only view registered with this click listener.
      case R.id.btn_password_reset:
        startActivity(new Intent(this, PasswordResetSetupActivity.class));
        break;
    }
  }
}
