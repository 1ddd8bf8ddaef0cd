package net.ralnovik.lock4whatsapp.app;

import android.support.v4.app.Fragment;

/**
 * Empty common base over the support Fragment; it adds no behaviour of its own.
 */
public class BaseFragment extends Fragment {
}
