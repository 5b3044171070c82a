/*
 * Shows the chosen phone number, formatted for the US, and requires the user to tick the E911
 * checkbox before moving on to the account form. The checkbox handler switches the continue
 * button's clickable state and background. The continue handler checks the box again before asking
 * CreateAccountActivity to show AccountFormFragment.
 */
package com.calravo.mobile.activity.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.calravo.mobile.activity.R;

public class ConfirmDIDFragment extends Fragment {

	// Phone Number
	private TextView number;

	// E911 confirmation checkbox
	private CheckBox chxE911;

	// Continue Button
	private Button btnContinue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final CreateAccountActivity shell = (CreateAccountActivity) getActivity();
		shell.setWindowTitle(getString(R.string.confirmDWindowTitle));
		View view = inflater.inflate(R.layout.psip_create_acc_confirm_did,
				container, false);

		// Initialize E911 Checkbox
		chxE911 = view.findViewById(R.id.chxCACDE911Alert);
		// This handler reads btnContinue, which is assigned below; that works because the handler
		// runs only on a later tap, after onCreateView has set the field.
		chxE911.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (chxE911.isChecked()) {
					btnContinue.setClickable(true);
					btnContinue.setBackgroundResource(R.drawable.org_btn);
				} else {
					btnContinue.setClickable(false);
					btnContinue.setBackgroundResource(R.drawable.org_btn_disable);
				}
			}

		});

		// Set Up the continue Button
		btnContinue = view.findViewById(R.id.btnCACDContinue);
		// setOnClickListener makes the button clickable, so until the box is first toggled the
		// button still responds to taps. The isChecked test here is what stops an unticked
		// continue.
		btnContinue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (chxE911.isChecked()) {
					if (getActivity() instanceof CreateAccountActivity) {
						final CreateAccountActivity shell = (CreateAccountActivity) getActivity();
						// selectItem puts this change on the back stack, so going back from the
						// account form returns to this screen.
						shell.selectItem(new AccountFormFragment());
					}
				} else {
					CreateAccountActivity.instance().showDialogWithAction(
							CreateAccountActivity.DIALOG_NULL_ACTION,
							getString(R.string.appnameTitle), 
							getString(R.string.confirm_e911));
				}
			}

		});

		// Initialize user number for display
		number = view.findViewById(R.id.txtCACDUserDID);

		// Without a phoneNum entry, the text view keeps its layout text.
		if (CreateAccountActivity.createAccInfo.containsKey("phoneNum")) {
			String formattedString = "";
			AsYouTypeFormatter phoneFMT;
			PhoneNumberUtil phoneInstance = PhoneNumberUtil.getInstance();
			phoneFMT = phoneInstance.getAsYouTypeFormatter("US");
			char[] phoneChar;
			phoneChar = CreateAccountActivity.createAccInfo.get("phoneNum")
					.toCharArray();

			// inputDigit returns the whole number formatted so far, so only the last result is
			// kept: "2125550123" ends as "(212) 555-0123". An empty value leaves the text blank.
			for (char curChar : phoneChar) {
				formattedString = phoneFMT.inputDigit(curChar);
			}

			number.setText(formattedString);
		}

		return view;
	}

}
