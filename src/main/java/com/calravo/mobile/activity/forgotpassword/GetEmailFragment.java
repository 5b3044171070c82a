/*
 * First step of the password reset. The email field is prefilled with the username from a
 * VoipUserInfo stored in shared preferences. On Continue, an empty field shows a dialog. Otherwise
 * the email, the OS name "Android" and the device id are put into
 * ForgotPasswordActivity.forgotPassInfo, and callRequestPassReset is called on the host. That
 * request's result decides whether ForgotPassFormFragment follows.
 */
package com.calravo.mobile.activity.forgotpassword;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.helper.VoipUserInfo;
import com.calravo.mobile.activity.util.GsonWrapper;
import com.calravo.mobile.activity.util.Utils;

public class GetEmailFragment extends Fragment {
    private Context mContext;
    private EditText edtFPEmail;
    private Button continueBtn;
    private VoipUserInfo voipInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host must be a ForgotPasswordActivity, or this cast throws ClassCastException.
        ForgotPasswordActivity shell = (ForgotPasswordActivity) getActivity();
        shell.setWindowTitle(getString(R.string.loginFPPageTitle));
        mContext = getActivity();
        SharedPreferences preferences = mContext.getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
        View view = inflater.inflate(R.layout.psip_forgot_pass_get_email, container,
                false);
        edtFPEmail = view.findViewById(R.id.edtFPEmail);
        voipInfo = GsonWrapper.retrieveObjectFromPrefs(VoipUserInfo.class, preferences);
        // When nothing is retrieved from preferences, the email field starts empty and the user
        // types the address.
        if (voipInfo != null) {
            edtFPEmail.setText(voipInfo.voip.oneBill.username);
        }
        continueBtn = view.findViewById(R.id.continueBtn);
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a zero-length field is rejected, so text made up of spaces passes and is
                // sent as the email.
                if (edtFPEmail.getText().toString().length() == 0){
                        // A local dialog is used here rather than the activity's
                        // showDialogWithAction; its OK button only dismisses it.
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                        alertDialog.setCancelable(false);
                        alertDialog.setTitle(getString(R.string.appnameTitle));
                        alertDialog.setMessage(getString(R.string.loginFPEnterEmailEmpty));
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                }else {
                    // All three values must be in the map before callRequestPassReset, which
                    // builds its JSON from them. The email and device id are also read again later
                    // by callChangePass.
                    ForgotPasswordActivity.forgotPassInfo.put("email",edtFPEmail.getText().toString());
                    ForgotPasswordActivity.forgotPassInfo.put("deviceOS", "Android");
                    ForgotPasswordActivity.forgotPassInfo.put("deviceid",Utils.getDeviceID(mContext));
                    // The request is sent only when the fragment is attached to a
                    // ForgotPasswordActivity.
                    if (mContext instanceof ForgotPasswordActivity) {
                        ForgotPasswordActivity shell = (ForgotPasswordActivity) mContext;
                        shell.callRequestPassReset();
                    }
                }
            }
        });
        return view;
    }

}
