/*
 * Declares a support-library DialogFragment subclass that adds no behavior of its own.
 */
package com.eltavo.monospace;

import android.support.v4.app.DialogFragment;

public class ToolbarFragment extends DialogFragment {
}
