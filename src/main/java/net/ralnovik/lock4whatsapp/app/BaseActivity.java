package net.ralnovik.lock4whatsapp.app;

import android.support.v7.app.AppCompatActivity;

/**
 * Empty common base over AppCompatActivity for every screen; it adds no behaviour of its own.
 */
public class BaseActivity extends AppCompatActivity {
}
