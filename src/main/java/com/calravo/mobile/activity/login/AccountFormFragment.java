/*
 * Collects name, email and password for sign-up inside CreateAccountActivity and checks them in a
 * fixed order in the sign-up click handler; the first failed check shows a dialog and stops. When
 * every check passes, it stores the values and device details in the activity's shared
 * createAccInfo map, then asks the activity to send the sign-up request. The map must be filled
 * first, because callSignupAccount builds its request from it. The terms text opens the terms page
 * in an external viewer.
 */
package com.calravo.mobile.activity.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.util.OnScreenTouch;
import com.calravo.mobile.activity.util.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountFormFragment extends Fragment {

	private Context mContext;

	// Scroll Parent
	private ScrollView scrollParent;

	// Account Info
	private EditText firstName;
	private EditText lastName;
	private EditText email;
	private EditText password;
	private EditText confirmPass;
	private Button signupBtn;

	// Terms Of Service
	private TextView txtCAFTerms;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so the sign-up handler can reach the host; the request is only sent when this
		// context is a CreateAccountActivity.
		mContext = this.getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cast assumes the host is CreateAccountActivity; any other host fails here with a
		// ClassCastException.
		final CreateAccountActivity shell = (CreateAccountActivity) getActivity();
		shell.setWindowTitle(getString(R.string.createAccWindowTitle));
		View view = inflater.inflate(R.layout.psip_create_acc_form, container,
				false);

		// Setup Scroll Parent
		scrollParent = view.findViewById(R.id.scrollParent);
		OnScreenTouch.setupUI(scrollParent, getActivity());

		firstName = view.findViewById(R.id.edtCAFFirstName);
		lastName = view.findViewById(R.id.edtCAFLastName);
		email = view.findViewById(R.id.edtCAFEmail);
		password = view.findViewById(R.id.edtCAFPassword);
		confirmPass = view.findViewById(R.id.edtCAFConfPassword);
		signupBtn = view.findViewById(R.id.btnCAFSignUp);
		signupBtn.setOnClickListener(new View.OnClickListener() {

			// Each tap re-reads all fields. A field holding one character, such as "A", fails the
			// <= 1 length test and counts as empty.
			@Override
			public void onClick(View vi) {
				// Check account information fields for input
				if (firstName.getText().length() <= 1
						|| lastName.getText().length() <= 1
						|| email.getText().length() <= 1
						|| password.getText().length() <= 1
						|| confirmPass.getText().length() <= 1) {
					CreateAccountActivity.instance().showDialogWithAction(
							CreateAccountActivity.DIALOG_NULL_ACTION,
							getString(R.string.signUpTitle),
							getString(R.string.loginEmptyFieldsDesc));
				} else if (isEmailValid(email.getText().toString()) == false) {
					// Reached only when every field has two or more characters; a malformed
					// address such as "user@host" shows the format dialog.
					CreateAccountActivity.instance().showDialogWithAction(
							CreateAccountActivity.DIALOG_NULL_ACTION,
							getString(R.string.signUpTitle),
							getString(R.string.invalid_email_format));
				} else if (!isPasswordValid(password.getText().toString())) {
					// Strength is checked before the confirmation is compared, so a weak password
					// that matches its confirmation still shows the invalid-password dialog.
					CreateAccountActivity.instance().showDialogWithAction(
							CreateAccountActivity.DIALOG_NULL_ACTION,
							getString(R.string.invalid_password),
							getString(R.string.invalid_password_desc));
				} else if (!password.getText().toString()
						.equals(confirmPass.getText().toString())) {
					// Compares the untrimmed texts, so a trailing space in only one field makes
					// them differ.
					CreateAccountActivity.instance().showDialogWithAction(
							CreateAccountActivity.DIALOG_NULL_ACTION,
							getString(R.string.signUpTitle),
							getString(R.string.the_passwords_do_not_match));
				} else {
					// Add information to account info
					CreateAccountActivity.createAccInfo.put("password",
							password.getText().toString());
					// These are the keys callSignupAccount reads back. The password stored above
					// is the untrimmed text, although isPasswordValid judged its trimmed form.
					CreateAccountActivity.createAccInfo.put("email",
							email.getText().toString());
					CreateAccountActivity.createAccInfo.put("firstName",
							firstName.getText().toString());
					CreateAccountActivity.createAccInfo.put("lastName",
							lastName.getText().toString());
					CreateAccountActivity.createAccInfo.put("deviceOS",
							"Android");
					CreateAccountActivity.createAccInfo.put("deviceModel",
							Build.MODEL);
					CreateAccountActivity.createAccInfo.put("deviceid",
							Utils.getDeviceID(getActivity()));
					// Stored as the string "1" because the map holds only strings;
					// callSignupAccount sends it under the name languageid.
					CreateAccountActivity.createAccInfo.put("language",
							String.valueOf(1));

					// If the host is not CreateAccountActivity, the values stay in the map and no
					// request is sent.
					if (mContext instanceof CreateAccountActivity) {
						final CreateAccountActivity shell = (CreateAccountActivity) mContext;
						// Sign up account
						shell.callSignupAccount();
					}
				}
			}
		});

		// Terms of Service
		txtCAFTerms = view.findViewById(R.id.txtCAFTerms);
		txtCAFTerms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View vi) {
				// Opens the terms page with ACTION_VIEW and lets the system pick an app to show
				// it.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://www.voiceapp.example/contact-us/terms-of-service"));
				startActivity(browserIntent);
			}

		});

		return view;
	}

	private boolean isEmailValid(String email) {
		boolean isValid = false;

		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(email);
		// matches() requires the whole string to fit the pattern, not just part of it.
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * Returns true when the trimmed text is at least 8 characters and contains a digit and a
	 * letter, so "12345678" fails.
	 */
	private boolean isPasswordValid(String password) {
		Pattern numberPattern = Pattern.compile("\\d");
		Pattern alphabeticalPattern = Pattern.compile("[a-zA-Z]");

		// The text is trimmed first, so " abc1234 " has 7 characters and fails, while "abcdefg1"
		// passes.
		String checkPassword = password.trim();

		final boolean isValid;
		// All three must hold; each find() needs only one occurrence anywhere in the text.
		if (numberPattern.matcher(checkPassword).find()
				&& alphabeticalPattern.matcher(checkPassword).find()
				&& checkPassword.length() >= 8) {
			isValid = true;
		} else {
			isValid = false;
		}
		return isValid;
	}

}
