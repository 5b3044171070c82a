/*
 * Second step of the password reset: the user enters the PIN, a new password and a confirmation.
 * On submit the input is checked in order: short fields, then password rules, then a mismatch
 * between the two passwords. The first failure shows a dialog through the static
 * ForgotPasswordActivity.instance(). When every check passes, the password and PIN are stored in
 * the activity's shared forgotPassInfo map. Then callChangePass is invoked, which reads them back
 * from that map together with the email and device data stored by GetEmailFragment.
 */
package com.calravo.mobile.activity.forgotpassword;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.util.OnScreenTouch;

import java.util.regex.Pattern;

public class ForgotPassFormFragment extends Fragment{
    /**
     * Set in onCreate and used later in the click handler to reach the host activity.
     */
    private Context mContext;
    private EditText pin, password, confirmPass;
    private Button btnFPFSubmit;
    private ScrollView scrollParent;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host must be a ForgotPasswordActivity, or this cast throws ClassCastException.
        ForgotPasswordActivity shell = (ForgotPasswordActivity) getActivity();
        shell.setWindowTitle(getString(R.string.loginFPNewPassword));
        View view = inflater.inflate(R.layout.psip_forgot_pass_form, container,
                false);
        scrollParent = view.findViewById(R.id.scrollParent);
        OnScreenTouch.setupUI(scrollParent, getActivity());
        pin = view.findViewById(R.id.edtFPPin);
        password = view.findViewById(R.id.edtFPFPassword);
        confirmPass = view.findViewById(R.id.edtFPFConfPassword);
        btnFPFSubmit = view.findViewById(R.id.btnFPFSubmit);
        btnFPFSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty-fields dialog shows when any of the three fields holds at most one
                // character. Otherwise the later checks run.
                if(pin.getText().length() <=1 || password.getText().length() <=1 || confirmPass.getText().length() <= 1){
                    // instance() throws a RuntimeException if the activity has been destroyed and
                    // has cleared its static reference.
                    ForgotPasswordActivity.instance().showDialogWithAction(ForgotPasswordActivity.DIALOG_NULL_ACTION,getString(R.string.appnameTitle), getString(R.string.loginEmptyFieldsDesc));
                }
                else if(!isPasswordValid(password.getText().toString())){
                    ForgotPasswordActivity.instance().showDialogWithAction(ForgotPasswordActivity.DIALOG_NULL_ACTION,getString(R.string.invalid_password), getString(R.string.invalid_password_desc));
                }
                else if(!password.getText().toString().equals(confirmPass.getText().toString())){
                    ForgotPasswordActivity.instance().showDialogWithAction(ForgotPasswordActivity.DIALOG_NULL_ACTION,getString(R.string.appnameTitle), getString(R.string.the_passwords_do_not_match));
                }
                else {
                    // Stored before the call because callChangePass builds its request from the
                    // map, not from these fields.
                    ForgotPasswordActivity.forgotPassInfo.put("password",password.getText().toString());
                    ForgotPasswordActivity.forgotPassInfo.put("pin",pin.getText().toString());

                    // The request is sent only when the fragment is attached to a
                    // ForgotPasswordActivity. Otherwise the values stay in the map and nothing
                    // more happens.
                    if (mContext instanceof ForgotPasswordActivity) {
                        ForgotPasswordActivity shell = (ForgotPasswordActivity) mContext;
                        shell.callChangePass();
                    }
                }
            }
        });
        return view;
    }

    /**
     * The trimmed text must be at least 8 long and contain a digit and a letter, so "12345678"
     * fails. Only the check trims; the raw field text is what gets stored.
     */
    private boolean isPasswordValid (String passwordhere) {
        boolean validPassword = false;
        // find() looks for any one occurrence anywhere in the string, so a single digit and a
        // single letter are enough. For example, "abcdefg1" passes, while " abc123 " trims to 6
        // characters and fails.
        Pattern numberPattern = Pattern.compile("\\d");
        Pattern upperAndLower = Pattern.compile("[a-zA-Z]");
        passwordhere = passwordhere.trim();
        if (numberPattern.matcher(passwordhere).find() &&
                upperAndLower.matcher(passwordhere).find() &&
                passwordhere.length() >= 8) {
            validPassword = true;
        }
        return validPassword;
    }
}
