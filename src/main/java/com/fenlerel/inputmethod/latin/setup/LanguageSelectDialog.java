package com.fenlerel.inputmethod.latin.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.fenlerel.inputmethod.compat.InputMethodInfoCustom;
import com.fenlerel.inputmethod.compat.InputMethodSubtypeCustom;
import com.fenlerel.inputmethod.latin.InputMethodSettings;
import com.fenlerel.inputmethod.latin.InputMethodSubtypeFactory;
import com.fenlerel.inputmethod.latin.R;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Lists every subtype of this IME. Picking one replaces the configured subtypes with that one
 * alone, then notifies the host.
 */
public class LanguageSelectDialog extends DialogFragment {
    LanguageDialogListener listener;

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface LanguageDialogListener {
        public void onLanguageSelected(DialogFragment dialog);
    }

    /**
     * The host must implement LanguageDialogListener; a host that does not fails when the dialog
     * attaches, not on the first click.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Keep the listener so we can send events to the host
            listener = (LanguageDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement LanguageDialogListener");
        }
    }

    private InputMethodSubtypeCustom selectedSubtype;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.android_setup_step1_title);

        // select the active input method
        final InputMethodInfoCustom inputMethod = InputMethodSettings
                .getInputMethodInfo(getActivity());

        // extract inputLanguages from inputMethod
        LinkedList<String> inputLanguages = new LinkedList<String>();
        // add displayed languages to inputLanguages
        for (int i = 0; i < inputMethod.getSubtypeCount(); i++) {
            inputLanguages.add(InputMethodSettings.getSubtypeDisplayName(
                    inputMethod.getSubtypeAt(i), getActivity()));

        }


        // -1 leaves no item checked. Item indexes match getSubtypeAt order because the list was
        // built in that order.
        builder.setSingleChoiceItems(inputLanguages.toArray(new String[inputLanguages.size()]), -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the position in the list above, so it indexes the same subtype.
                selectedSubtype = InputMethodSubtypeFactory.createAdditionalSubtype(inputMethod.getSubtypeAt(which), true);

                // update settings
                InputMethodSettings.setSubtypes(getActivity(), Arrays.asList(selectedSubtype));

                // forward to the dialog users their handler
                dialog.dismiss();
                // Settings are saved before the host is called, so the host can read the new
                // subtype from InputMethodSettings.
                listener.onLanguageSelected(LanguageSelectDialog.this);
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
