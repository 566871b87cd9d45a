/*
 * Declares one callback that receives the confirmed DialogFragment.
 */
package com.fenlerel.inputmethod.latin.setup;

import android.support.v4.app.DialogFragment;

public interface DialogCallback {
    void onDialogConfirmed(DialogFragment dialogFragment);
}
