/*
 * Hosts the sign-up screens in one content frame and carries the data they gather in the static
 * createAccInfo map. It starts with SelectDIDFragment; later screens are swapped in through
 * selectItem, which puts each change on the back stack. Each call method builds a JSON body from
 * the map and starts a WebService task. The matching get method takes a return code, and 1 moves
 * the flow on: sign-up success sends a captcha email and shows ConfirmCaptchaFragment, and
 * account-creation success opens LoginActivity with the new credentials. Fragments reach the
 * activity through instance(), so onCreate must have run first.
 */
package com.calravo.mobile.activity.login;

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
import com.calravo.mobile.activity.webservice.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateAccountActivity extends FragmentActivity {

	// ***************
	// Static Fields *
	// ***************
	// Singleton instance
	private static CreateAccountActivity instance;
	/**
	 * Shared by all sign-up fragments and replaced with a new empty map when the sign-up starts;
	 * a restored activity keeps the values already collected.
	 */
	static HashMap<String, String> createAccInfo;

	// Alert Dialogs Action ID Constants
	public static int DIALOG_NULL_ACTION = 10000;
	/**
	 * These IDs are compared by value in showDialogWithAction, which picks the dialog's buttons
	 * from them.
	 */
	public static int DIALOG_ACTION_CANCEL_SIGNUP = 10001;
	public static int DIALOG_ACTION_TRY_LATER = 10002;

	// **********
	// Fields *
	// **********
	private TextView windowTitle;
	private ImageButton backBtn;
	/**
	 * Holds the latest progress dialog; the get methods dismiss it when a result arrives.
	 */
	private Dialog progressDialog;
	private AlertDialog alertDialog;

	// *********************************
	// Singleton Access *
	// *********************************

	/**
	 * Checks if the singleton instance is instantiated or not.
	 * 
	 * @return true if the singleton instance is instantiated, false otherwise.
	 */
	public static final boolean isInstanciated() {
		return instance != null;
	}

	/**
	 * @return The singleton instance.
	 * @throws RuntimeException
	 *             if instance is not instantiated.
	 */
	public static final CreateAccountActivity instance() {
		if (instance == null)
			throw new RuntimeException("CreateAccountActivity not instantiated yet");
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because Android rejects window feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.psip_create_acc_shell);
		// Set before any fragment is created, since fragment handlers call instance().
		instance = this;

		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setCancelable(false);
		
		// After a process restart the static map is null again, so an empty one is made even
		// though savedInstanceState is not null.
		if (savedInstanceState == null || createAccInfo == null) {
			createAccInfo = new HashMap<String, String>();
		}

		// Get windowTitle resource
		windowTitle = findViewById(R.id.txtCAWindowTitle);

		// Back Button
		backBtn = findViewById(R.id.imbCAWindowBackBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backBtnPressed();
			}

		});

		// Check that the activity is using the layout version with
		// the content frame
		if (findViewById(R.id.frmCAContentFrame) != null) {

			// However, if we're being restored from a previous state,
			// then we don't need to do anything and should return or
			// else
			// we could end up with overlapping fragments.
			if (savedInstanceState != null) {
				return;
			}

			// Create the number selection fragment
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			// The first screen is not put on the back stack, so popping never empties the frame.
			SelectDIDFragment selectDIDFrag = new SelectDIDFragment();

			// Put the fragment into the content frame
			transaction.replace(R.id.frmCAContentFrame, selectDIDFrag)
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
					.commitAllowingStateLoss();
		}

	}

	/**
	 * A null fragment is ignored.
	 */
	void selectItem(Fragment frag) {
		if (frag != null) {
			switchContent(frag);
		}
	}

	/**
	 * switch the main content fragment
	 * 
	 * @param fragment
	 */
	public void switchContent(Fragment fragment) {
		// commitAllowingStateLoss lets the switch run even after the activity has saved its state,
		// such as when a result arrives while it is in the background. addToBackStack is what
		// backBtnPressed's pop undoes.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.frmCAContentFrame, fragment)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        .addToBackStack(null)
				.commitAllowingStateLoss();
	}

	void callReleaseDIDS(ArrayList<String> didList) {
		// A null list does nothing; an empty list still posts an empty array.
		if (didList != null && didList.size() >= 0) {
			JSONArray didArray = new JSONArray();
			for (int x = 0; x < didList.size(); x++) {
				didArray.put(didList.get(x));
			}
			new WebService.postReleaseNumbersList(this).execute(didArray);
		}
	}

	void callCreateAccInfo() {
		// Setup ProgressDialog
		progressDialog = ProgressDialog.show(CreateAccountActivity.this,
				"Creating Account",
				"Please wait while we create your account", false, false);

		try {
			JSONObject params = new JSONObject();
			params.put("email", createAccInfo.get("email"));
			params.put("deviceid", createAccInfo.get("deviceid"));
			params.put("password", createAccInfo.get("password"));
			// The server field did is filled from the map's phoneNum entry.
			params.put("did", createAccInfo.get("phoneNum"));
			params.put("captcha", createAccInfo.get("captcha"));

			new WebService.postCreateAccount(this).execute(params);
		} catch (Exception e) {
			// If building the JSON throws, the error is only printed and no request is sent.
			System.out.println("callCreateAccInfo readJSONFeed "
					+ e.getLocalizedMessage());
		}
	}

	void callSignupAccount() {
		// Setup ProgressDialog
		progressDialog = ProgressDialog.show(this, "Loading...",
				"Please wait while we load the next screen.", false, false);

		try {
			JSONObject params = new JSONObject();
			params.put("email", createAccInfo.get("email"));
			params.put("firstName", createAccInfo.get("firstName"));
			params.put("lastName", createAccInfo.get("lastName"));
			params.put("deviceOS", createAccInfo.get("deviceOS"));
			params.put("deviceModel", createAccInfo.get("deviceModel"));
			params.put("deviceid", createAccInfo.get("deviceid"));
			params.put("languageid", createAccInfo.get("language"));
			// AccountFormFragment does not put country, province or city, so these are sent as
			// whatever the map holds.
			params.put("country", createAccInfo.get("country"));
			params.put("province", createAccInfo.get("province"));
			params.put("city", createAccInfo.get("city"));

			new WebService.postSignupAccount(this).execute(params);
		} catch (Exception e) {
			System.out.println("callSignupAccount readJSONFeed "
					+ e.getLocalizedMessage());
		}
	}

	/**
	 * Unlike the other two calls, this opens no progress dialog. It runs both after a sign-up
	 * success and from the resend button.
	 */
	void callSendCaptchaEmail() {
		try {
			JSONObject params = new JSONObject();
			params.put("email", createAccInfo.get("email"));
			params.put("deviceid", createAccInfo.get("deviceid"));

			new WebService.postSendCaptcha(this).execute(params);
		} catch (Exception e) {
			System.out.println("callSendCaptchaEmail readJSONFeed "
					+ e.getLocalizedMessage());
		}
	}

	public void getCreateAccInfo(int returnCode, String message) {
		// Dismiss ProgressDialog
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// On 1, the email goes out as the username extra and the password as password. This
		// activity then finishes, so back does not return to sign-up.
		if (returnCode == 1) {
			Intent backLogin = new Intent(this, LoginActivity.class);
			backLogin.putExtra("username", createAccInfo.get("email"));
			backLogin.putExtra("password", createAccInfo.get("password"));
			startActivity(backLogin);
			finish();
		} else {
			System.out.println("Create Account: Return Code: " + returnCode
					+ " Error Message: " + message);

			// Display error message to user
			showDialogWithAction(DIALOG_NULL_ACTION, getString(R.string.signUpTitle), message);
		}
	}

	public void getSignupAccount(int returnCode, String message) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		if (returnCode == 1) {
			// The captcha email is requested before the captcha screen is shown.
			callSendCaptchaEmail();
			selectItem(new ConfirmCaptchaFragment());
		} else {
			// Display error message to user
			showDialogWithAction(DIALOG_NULL_ACTION, getString(R.string.signUpTitle), message);
		}
	}

	/**
	 * Only closes the dialog held in progressDialog, which callSendCaptchaEmail never opens; the
	 * return code is not used.
	 */
	public void getSendCaptcha(int returnCode, String message) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	void setWindowTitle(String title) {
		windowTitle.setText(title);
	}

	void backBtnPressed() {
		// The route is chosen by comparing the class name of the fragment now in the frame.
		String backEntry = getSupportFragmentManager().findFragmentById(R.id.frmCAContentFrame).getClass().toString();
		if (backEntry != null) {
			System.out.println(backEntry);
			// Leaving these screens drops the reserved number, so the user is asked to confirm
			// first.
			if(backEntry.equals(ConfirmDIDFragment.class.toString()) || backEntry.equals(ConfirmCaptchaFragment.class.toString())){
				showDialogWithAction(DIALOG_ACTION_CANCEL_SIGNUP, 
						getString(R.string.are_you_sure), 
						getString(R.string.lose_current_number));
				
			} else if(backEntry.equals(SelectDIDFragment.class.toString())) {
				
				// With more than one reserved number, the first entry is removed and the rest are
				// released. The list is then set to null so it is not released again.
				if(SelectDIDFragment.selectNumList != null && SelectDIDFragment.selectNumList.size() > 1){
					SelectDIDFragment.selectNumList.remove(0);
					callReleaseDIDS(SelectDIDFragment.selectNumList);
					SelectDIDFragment.selectNumList = null;
				}
			
				Intent signUpBack = new Intent(this, LoginActivity.class);
				startActivity(signUpBack);
				finish();
			} else {
				// Other screens, such as the account form, go back one step through the back
				// stack.
				getSupportFragmentManager().popBackStackImmediate();
			}
		} else {
			Intent signUpBack = new Intent(this, LoginActivity.class);
			startActivity(signUpBack);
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
		// A newer instance may be created before this one is destroyed; clearing only our own
		// reference keeps instance() pointing at the newer one.
		if (instance == this) {
			instance = null;
		}
	}

	public void showDialogWithAction(int ActionID, String title, String message) {
		// Any alert from this method that is still visible is dismissed first, so the new one
		// replaces it.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		
		alertDialog = new AlertDialog.Builder(this).create();
		// Not cancelable, so the user must press a button to close it.
		alertDialog.setCancelable(false);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		
		if (ActionID == DIALOG_ACTION_CANCEL_SIGNUP) {
			alertDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Release DID
							ArrayList<String> didList = new ArrayList<String>();
							// Releases only the number stored as phoneNum, then starts over at
							// number selection.
							didList.add(CreateAccountActivity.createAccInfo.get("phoneNum"));
							
							callReleaseDIDS(didList);
			            	
			            	// Restart signup process
			            	selectItem(new SelectDIDFragment());
						}
					});
			alertDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(android.R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
			            	// Close dialog
			            	dialog.dismiss();
			            }
					});
		} else if (ActionID == DIALOG_ACTION_TRY_LATER) {
			// Sends the user back to login and closes sign-up.
			alertDialog.setButton(Dialog.BUTTON_POSITIVE, getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent signUpBack = new Intent(CreateAccountActivity.this, LoginActivity.class);
							startActivity(signUpBack);
							finish();
						}
					});
		} else if (ActionID == DIALOG_NULL_ACTION) {
			alertDialog.setButton(Dialog.BUTTON_POSITIVE, getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Close dialog
			            	dialog.dismiss();
			            }
					});
		}
		
		alertDialog.show();
	}//end showDialogWithAction

}
