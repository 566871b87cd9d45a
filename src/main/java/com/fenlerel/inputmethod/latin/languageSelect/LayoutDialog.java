/*
 * Dialog for choosing the keyboard layout of one subtype; the caller sets the subtype and then
 * shows it. onAttach requires the host activity to implement LayoutDialogListener. onCreateDialog
 * lists the layouts of the subtype's LayoutsGroup extra value, or of "generic", puts the locale's
 * default layout first if missing, and preselects the current layout. Choosing builds a new
 * subtype with that layout and reports to the listener, which reads it through getSubtype. Name
 * resource id, locale and extra value are saved so a recreated dialog can rebuild the subtype.
 */
package com.fenlerel.inputmethod.latin.languageSelect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.fenlerel.inputmethod.compat.InputMethodSubtypeCustom;
import com.fenlerel.inputmethod.latin.InputMethodSettings;
import com.fenlerel.inputmethod.latin.InputMethodSubtypeFactory;
import com.fenlerel.inputmethod.latin.LayoutUtils;
import com.fenlerel.inputmethod.latin.R;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class LayoutDialog extends DialogFragment {
	public interface LayoutDialogListener {
		public void onLayoutSelected(DialogFragment dialog);
	}

	/**
	 * Set in onAttach to the host activity; used when the user picks a layout.
	 */
	LayoutDialogListener listener;

	private InputMethodSubtypeCustom subtype;

	public InputMethodSubtypeCustom getSubtype() {
		return subtype;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Failure is rethrown with a message naming the activity.
			listener = (LayoutDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement LayoutDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A dialog recreated by the system, e.g. after a rotation, takes the saved subtype.
		if (subtype == null && savedInstanceState != null) {
			// Only name resource id, locale and extra value survive; the other constructor
			// arguments are fixed values.
			subtype = new InputMethodSubtypeCustom(savedInstanceState.getInt("subtypeNameResId"), 0,
					savedInstanceState.getString("subtypeLocale"), null,
					savedInstanceState.getString("subtypeExtraValue"), false, false);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.keyboard_layout_set);

		String layoutsGroup = subtype.containsExtraValueKey("LayoutsGroup") ? subtype
				.getExtraValueOf("LayoutsGroup") : "generic";

		InputMethodSubtypeCustom defaultSubtype = InputMethodSettings.getDefaultSubtypeForLocale(getActivity(),
				subtype.getLocale());
		String defaultLayout = LayoutUtils.getLayoutId(defaultSubtype);
		// Starts true when the default subtype has no layout id, so nothing is prepended in that
		// case.
		boolean containsDefault = defaultLayout == null;
		List<String> layoutIds = new LinkedList<String>(Arrays.asList(LayoutUtils
				.getLayoutIdsOfGroup(layoutsGroup)));
		List<String> layoutNames = new LinkedList<String>();
		for (String id : layoutIds) {
			layoutNames.add(LayoutUtils.getLayoutDisplayName(id));
			if (id.equals(defaultLayout)) {
				containsDefault = true;
			}
		}
		// The default goes to index 0 in both lists so indexes stay aligned; for group ids [a, b]
		// and default c, ids become [c, a, b]. Its name falls back to the subtype display name.
		if (!containsDefault) {
			String defaultLayoutName = LayoutUtils.getLayoutDisplayName(defaultLayout);
			layoutNames.add(0, defaultLayoutName == null ? InputMethodSettings.getSubtypeDisplayName(
					defaultSubtype, getActivity()) : defaultLayoutName);
			layoutIds.add(0, defaultLayout);
		}

		// indexOf gives -1 when the current layout is not listed, leaving no entry checked.
		int selected = layoutIds.indexOf(LayoutUtils.getLayoutId(subtype));
		builder.setSingleChoiceItems(layoutNames.toArray(new String[layoutNames.size()]),
				selected, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The new subtype replaces the field before the listener runs, so
						// getSubtype returns the choice.
						subtype = InputMethodSubtypeFactory
								.createSubtype(subtype, layoutIds.get(which));
						dialog.dismiss();
						listener.onLayoutSelected(LayoutDialog.this);
					}
				});
		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys must match those read in onCreateDialog when the dialog is recreated.
		super.onSaveInstanceState(outState);
		outState.putInt("subtypeNameResId", subtype.getNameResId());
		outState.putString("subtypeLocale", subtype.getLocale());
		outState.putString("subtypeExtraValue", subtype.getExtraValue());
	}

	public void setSubtype(InputMethodSubtypeCustom subtype) {
		this.subtype = subtype;
	}

}
