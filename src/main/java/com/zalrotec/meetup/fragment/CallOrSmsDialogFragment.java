package com.zalrotec.meetup.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;

import com.zalrotec.meetup.R;

/**
 * Asks whether to call or text a participant, then hands the number to the dialler or to the
 * messaging app. Nothing is dialled or sent from here, so no phone permission is needed.
 */
public class CallOrSmsDialogFragment extends DialogFragment {

	public static CallOrSmsDialogFragment newInstance(String name, Spanned phone) {
		CallOrSmsDialogFragment fragment = new CallOrSmsDialogFragment();
		Bundle args = new Bundle();
		args.putString("name", name);
		args.putString("phone", phone.toString());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String phone = getArguments().getString("phone");
		String[] choices = new String[] { getString(R.string.call), getString(R.string.sms) };

		return new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.contact_name_by, getArguments().getString("name")))
				.setItems(choices, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 is call, item 1 is SMS.
						Intent intent;
						if (which == 0) {
							intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone)));
						} else {
							intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(phone)));
						}
						startActivity(intent);
					}
				})
				.create();
	}
}
