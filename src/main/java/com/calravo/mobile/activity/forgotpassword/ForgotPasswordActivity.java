/*
 * Hosts the two-step password reset inside one content frame. GetEmailFragment is shown first, and
 * ForgotPassFormFragment replaces it once the reset request returns 200. The fragments write into
 * the static forgotPassInfo map and reach this activity through the static instance.
 * callRequestPassReset and callChangePass read that map, show a non-cancelable progress dialog and
 * post JSON through WebService tasks. getPassResetInfo and getChangePassInfo dismiss the progress
 * dialog and branch on the status code they receive. A successful password change returns the
 * email and the new password to the caller as the activity result.
 */
package com.calravo.mobile.activity.forgotpassword;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.login.LoginActivity;
import com.calravo.mobile.activity.webservice.WebService;

import java.util.HashMap;

import org.json.JSONObject;

public class ForgotPasswordActivity extends FragmentActivity {
    /**
     * Set in onCreate and cleared in onDestroy; instance() throws while it is null.
     */
    private static ForgotPasswordActivity instance;
    public static final boolean isInstanciated() {
        return instance != null;
    }
    public static final ForgotPasswordActivity instance() {
        if (instance == null) {
            throw new RuntimeException("ForgotPasswordActivity not instantiated yet");
        }
        return instance;
    }
    /**
     * showDialogWithAction compares its action id against these values. Only DIALOG_NULL_ACTION
     * and DIALOG_ACTION_MOVE_TO_BACK get an OK button there.
     */
    public static int DIALOG_NULL_ACTION = 10000;
    public static int DIALOG_ACTION_MOVE_TO_BACK = 10001;
    public static int DIALOG_ACTION_CANCEL_SIGNUP = 10002;
    private TextView windowTitle;
    private ImageButton backBtn;
    private Dialog progressDialog;
    private AlertDialog alertDialog;
    /**
     * Keys in use are "email", "deviceid" and "deviceOS" from GetEmailFragment, and "password" and
     * "pin" from ForgotPassFormFragment. Being static, the map outlives the activity instance and
     * is shared with both fragments.
     */
    static HashMap<String,String> forgotPassInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.psip_forgot_pass_shell);
        instance = this;
        // A first dialog object exists before any call to showDialogWithAction, which replaces it
        // on every call.
        alertDialog = new AlertDialog.Builder(ForgotPasswordActivity.this).create();
        alertDialog.setCancelable(false);
        // Recreated when the flow starts, so values from an earlier run of the flow are dropped; a
        // restored activity (e.g. after rotation) keeps the values already entered.
        if (savedInstanceState == null || forgotPassInfo == null) {
            forgotPassInfo = new HashMap<>();
        }

        windowTitle = findViewById(R.id.txtFPWindowTitle);
        backBtn = findViewById(R.id.imbFPWindowBackBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                backBtnPressed();
            }
        });
        // On restore, the fragment manager brings back the fragment that was shown, so returning
        // here avoids stacking a second email fragment on top of it.
        if (findViewById(R.id.frmFPContentFrame) != null) {
            if (savedInstanceState != null) {
                return;
            }
            GetEmailFragment emailFragment = new GetEmailFragment();
            // Not added to the back stack, so the email fragment is the base entry. backBtnPressed
            // relies on that and leaves for LoginActivity instead of popping.
            getSupportFragmentManager().beginTransaction().replace(R.id.frmFPContentFrame, emailFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitAllowingStateLoss();
        }
    }

    void selectItem(Fragment frag) {
        if(frag != null){
            switchContent(frag);
        }
    }
    /**
     * addToBackStack lets backBtnPressed pop from the form back to the email fragment.
     */
    public void switchContent(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.frmFPContentFrame, fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).addToBackStack(null).commitAllowingStateLoss();
    }

    void callRequestPassReset() {
        // The two false arguments make the progress dialog determinate-off and non-cancelable. It
        // stays up until one of the result methods dismisses it.
        progressDialog = ProgressDialog.show(this, getString(R.string.loginFPYappMobilePassReset), "Please wait while we process your request.", false, false);
        try {
            JSONObject holder = new JSONObject();
            holder.put("email", forgotPassInfo.get("email"));
            holder.put("deviceid", forgotPassInfo.get("deviceid"));
            holder.put("deviceOS", forgotPassInfo.get("deviceOS"));
            new WebService.postRequestPassReset(this).execute(holder);
        }catch(Exception e){
            System.out.println("callCreateAccInfo readJSONFeed " + e.getLocalizedMessage());
        }
    }

    /**
     * 200 moves on to the PIN and password form. 401 or 409 shows the server's text, and its OK
     * button returns to LoginActivity. Any other code shows a generic message whose OK just closes
     * the dialog, leaving the user on the email step.
     */
    public void getPassResetInfo(int result, String response) {
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        if(result == 200) {
            selectItem(new ForgotPassFormFragment());
        } else if (result == 401 || result == 409){
            System.out.println("Forgot Password: Return Code: "+result+" Error Message: "+response);
            showDialogWithAction(DIALOG_ACTION_MOVE_TO_BACK,getString(R.string.loginFPYappMobilePassReset),response);
        } else{
            System.out.println("Forgot Password: Return Code: "+result+" Error Message: "+response);
            showDialogWithAction(DIALOG_NULL_ACTION,getString(R.string.loginFPYappMobilePassReset),"Process can't be completed,please try later.");
        }

    }

    void callChangePass(){
        progressDialog = ProgressDialog.show(this, getString(R.string.loginFPYappMobilePassReset), "Please wait while we process your request.", false, false);
        try {
            JSONObject holder = new JSONObject();
            holder.put("email",forgotPassInfo.get("email"));
            holder.put("password",forgotPassInfo.get("password"));
            holder.put("deviceid",forgotPassInfo.get("deviceid"));
            holder.put("deviceOS",forgotPassInfo.get("deviceOS"));
            holder.put("pin",forgotPassInfo.get("pin"));
            new WebService.postChangePass(this).execute(holder);
        }catch(Exception e){
            System.out.println("callCreateAccInfo readJSONFeed " + e.getLocalizedMessage());
        }
    }

    /**
     * 200 hands the credentials back to the caller. 401 shows the server's text and returns to
     * login on OK. 409 shows the server's text but keeps the form open so the user can correct the
     * input. Other codes show a generic message.
     */
    public void getChangePassInfo(int result,String response){
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        if(result == 200) {
            Intent mIntent = new Intent();
            mIntent.putExtra("username",forgotPassInfo.get("email"));
            mIntent.putExtra("password",forgotPassInfo.get("password"));
            // setResult must come before finish() for the caller to receive the email and new
            // password with LoginActivity.FORGOT_PASSWORD_RESULT.
            setResult(LoginActivity.FORGOT_PASSWORD_RESULT, mIntent);
            finish();
        }else if (result == 401){
            showDialogWithAction(DIALOG_ACTION_MOVE_TO_BACK,getString(R.string.loginFPYappMobilePassReset),response);
        }else if (result == 409){
            System.out.println("Forgot Password: Return Code: "+result+" Error Message: "+response);
            showDialogWithAction(DIALOG_NULL_ACTION,getString(R.string.loginFPYappMobilePassReset),response);
        }else{
            System.out.println("Forgot Password: Return Code: "+result+" Error Message: "+response);
            showDialogWithAction(DIALOG_NULL_ACTION,getString(R.string.loginFPYappMobilePassReset),"Process can't be completed,please try later.");
        }
    }

    void setWindowTitle(String TitleText) {
        windowTitle.setText(TitleText);
    }
    void backBtnPressed(){
        // Identifies the current step by comparing the class name of the fragment in the content
        // frame.
        String backEntry = getSupportFragmentManager().findFragmentById(R.id.frmFPContentFrame).getClass().toString();
        if (backEntry != null) {
            System.out.println(backEntry);
            // On the first step there is nothing to pop, so LoginActivity is started and this
            // activity finishes. On the form step, popping returns to the email fragment added at
            // the start.
            if(backEntry.equals(GetEmailFragment.class.toString())){
                startActivity(new Intent(ForgotPasswordActivity.this, LoginActivity.class));
                finish();
            }
            else{
                getSupportFragmentManager().popBackStackImmediate();
            }
        } else {
            startActivity(new Intent(ForgotPasswordActivity.this, LoginActivity.class));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        backBtnPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only clears the reference if it still points here, so a newer instance that has already
        // registered itself keeps it.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Dismisses any dialog still showing and builds a fresh non-cancelable one, so only one
     * message is visible at a time. The OK button either returns to LoginActivity or just closes
     * the dialog, depending on the action id.
     */
    public void showDialogWithAction(int DialogActionID, String title, String desc) {
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
        alertDialog = new AlertDialog.Builder(ForgotPasswordActivity.this).create();
        alertDialog.setCancelable(false);
        alertDialog.setTitle(title);
        alertDialog.setMessage(desc);
        if (DialogActionID == DIALOG_ACTION_MOVE_TO_BACK) {
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent mIntent = new Intent(ForgotPasswordActivity.this,LoginActivity.class);
                    startActivity(mIntent);
                    finish();
                }
            });
        } else if (DialogActionID == DIALOG_NULL_ACTION) {
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }
        alertDialog.show();
    }

}
