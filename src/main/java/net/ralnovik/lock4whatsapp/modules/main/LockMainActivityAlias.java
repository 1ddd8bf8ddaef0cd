/*
 * Forwarding entry point: it starts LockMainActivity and finishes at once, so it keeps no screen
 * of its own.
 */
package net.ralnovik.lock4whatsapp.modules.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LockMainActivityAlias extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, LockMainActivity.class);
        startActivity(intent);

        finish();
    }


}
