/*
 * Empty subclass of the support library's AppCompatDialogFragment that adds no behaviour of its
 * own.
 */
package net.ralnovik.base.fundation;

import android.support.v7.app.AppCompatDialogFragment;

public class BaseDialogFragment extends AppCompatDialogFragment {
}
