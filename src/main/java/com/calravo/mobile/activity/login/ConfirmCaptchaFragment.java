/*
 * Shows the captcha step of sign-up. The confirm button stores the typed captcha in
 * CreateAccountActivity's shared map and asks the activity to create the account; the resend
 * button asks it to email a new captcha. Both go through the host activity, whose map must already
 * hold email, deviceid, password and phoneNum for the create request.
 */
package com.calravo.mobile.activity.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.calravo.mobile.activity.R;

public class ConfirmCaptchaFragment extends Fragment {

	// EditText
	EditText confirmCapString;
	
	// Button
	Button confirmBtn;
	Button resendBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The title is set whenever the view is built, so it is set again when this screen returns
		// from the back stack.
		final CreateAccountActivity shell = (CreateAccountActivity) getActivity();
		shell.setWindowTitle(getString(R.string.captchaPageTitle));
		View view = inflater.inflate(R.layout.psip_create_acc_captcha,
				container, false);
		
		// Confirm String
		confirmCapString = view.findViewById(R.id.edtCACAPConfirmString);

		// Confirm
		confirmBtn = view.findViewById(R.id.btnCACAPConfirm);
		confirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only an empty string is rejected; whitespace such as " " is stored and sent as
				// the captcha.
				if (!confirmCapString.getText().toString().isEmpty()) {
					// Stored before callCreateAccInfo runs, because that method reads captcha from
					// the map.
					CreateAccountActivity.createAccInfo.put("captcha", confirmCapString.getText().toString());
					
					if (getActivity() instanceof CreateAccountActivity) {
						final CreateAccountActivity shell = (CreateAccountActivity) getActivity();
						shell.callCreateAccInfo();
					}
				} else {
					CreateAccountActivity.instance().showDialogWithAction(
							CreateAccountActivity.DIALOG_NULL_ACTION,
							getString(R.string.invalid_captcha),
							getString(R.string.invalid_captcha_desc));
				}
			}

		});

		// Resend
		resendBtn = view.findViewById(R.id.btnCACAPResendEmail);
		resendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getActivity() instanceof CreateAccountActivity) {
					final CreateAccountActivity shell = (CreateAccountActivity) getActivity();
					shell.callSendCaptchaEmail();
					// The "sent" dialog appears as soon as the request starts, without waiting for
					// its result.
					shell.showDialogWithAction(CreateAccountActivity.DIALOG_NULL_ACTION, getString(R.string.signUpTitle), 
							getString(R.string.captcha_sent_check_email));
				}
			}

		});

		return view;
	}
	
}
