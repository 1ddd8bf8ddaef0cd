/*
 * Hosts PinResetFragment in an otherwise empty layout under a reset-password toolbar, where the up
 * button closes the screen.
 */
package net.ralnovik.lock4whatsapp.modules.pwreset;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.app.BaseActivity;

public class PasswordResetSingleActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_empty);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.reset_password);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        PinResetFragment pinResetFragment = new PinResetFragment();
        // The fragment is added under its class name as tag, so it can be looked up later with
        // findFragmentByTag.
        getSupportFragmentManager().beginTransaction().add(R.id.content, pinResetFragment, PinResetFragment.class.getName()).commit();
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
}
