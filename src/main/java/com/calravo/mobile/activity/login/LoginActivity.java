/*
 * Shows the login form, sends the entered or stored credentials with device details through
 * WebService.postLoginInfo, and on a successful callback marks the user logged in and opens
 * MainActivity. onCreate loads PhoneState, VoipUserInfo and SettingsInfo from one
 * SharedPreferences file through GsonWrapper, wires the buttons, and may start a login at once
 * from intent extras or a stored token. Every login path runs through yappLogin, which puts up a
 * progress dialog; webServiceResponse, called back by WebService, dismisses it and either moves on
 * or shows an error dialog. The forgot-password screen returns credentials that are fed back
 * through the same click listener.
 */
package com.calravo.mobile.activity.login;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.calravo.mobile.GCMRegisteration;
import com.calravo.mobile.KeepAliveService;
import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.forgotpassword.ForgotPasswordActivity;
import com.calravo.mobile.activity.helper.SettingsInfo;
import com.calravo.mobile.activity.helper.SettingsInfo.ApiType;
import com.calravo.mobile.activity.helper.VoipUserInfo;
import com.calravo.mobile.activity.util.GsonWrapper;
import com.calravo.mobile.activity.util.LogText;
import com.calravo.mobile.activity.util.OnScreenTouch;
import com.calravo.mobile.activity.util.PhoneState;
import com.calravo.mobile.activity.util.Utils;
import com.calravo.mobile.activity.webservice.WebService;

import java.util.Random;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class LoginActivity extends FragmentActivity {
    
    /**
     * Tag for the verbose log line written when the keep-alive service is started after a
     * successful login.
     */
    static final String LOGIN_TAG = "LoginActivity";
    private EditText edtUser;
    private EditText edtPass;
    private Button btnLogin;
    private Button btnSignUp;
    private Button btnForgotPass;
    private Spinner apiChoice;
    private CheckBox remember_me;
    /**
     * Read from the "firstrun" preference in onCreate, defaulting to false; while it is false,
     * every window focus change rewrites the stored screen width.
     */
    boolean firstrun;
    /**
     * Created by each yappLogin call and dismissed in webServiceResponse.
     */
    ProgressDialog progressDialog;
    /**
     * Static, so it is shared by all instances; onCreate reassigns it to the private
     * "com.calravo.mobile" file, which also holds the Gson-serialized state objects.
     */
    static SharedPreferences prefs;
    /**
     * Action id telling showDialogWithAction to add a single OK button that only dismisses the
     * dialog.
     */
    public static int DIALOG_NULL_ACTION = 10000;
    /**
     * Serves as both the request code for ForgotPasswordActivity and the result code expected
     * back; onActivityResult acts only when both equal 12000.
     */
    public static int FORGOT_PASSWORD_RESULT = 12000;
    PhoneState phoneState;
    /**
     * Stored user record; it stays null until one has been saved, which onCreate and onResume
     * check before use.
     */
    private VoipUserInfo voipInfo;
    /**
     * Never null after onCreate, because a default is created and saved when none is stored.
     */
    private SettingsInfo settingsInfo;
    /**
     * Reused by showDialogWithAction, which dismisses any dialog still showing before building a
     * new one.
     */
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView; the platform rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.psip_login);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Status bar colouring exists only from Lollipop (API 21), hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)   {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.YakOrangeOpaque));
        }

        // With Play Services available, the push token is fetched in the background so yappLogin
        // can send it as pushToken. Otherwise a dialog offers the store page or closing, and both
        // buttons finish the activity. show() does not block, so the rest of onCreate still runs.
        if (GCMRegisteration.checkPlayServices(LoginActivity.this)) {
            GCMRegisteration.getPushTokenInBackground(LoginActivity.this);
        }
        else {
            //Show Dialog to download Google Play Services
            //Stop at this point let Play Service install
            new AlertDialog.Builder(this).setTitle("Update Google Play services")
            .setMessage("You need to update your Google Play Services in order to use this application. Please update/install and come back again.")
            .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the Play Services store listing through a market: URI, then finishes
                    // so the user starts fresh on return.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.google.android.gms")));
                    finish();
                }
            }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Just close Application 
                    finish();
                }
            }).show();
        }
                        
        // Placeholder so alertDialog is non-null from the start; showDialogWithAction replaces it.
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setCancelable(false);
        
        prefs = getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
        // On a first launch nothing is stored, so a PhoneState is built from this context and
        // saved, letting the later reads in the click listener and webServiceResponse find one.
        phoneState = GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, prefs);
        if (phoneState == null)
        {
            phoneState = new PhoneState(LoginActivity.this);
            GsonWrapper.saveObjectToPrefs(phoneState, prefs);
        }
        voipInfo = GsonWrapper.retrieveObjectFromPrefs(VoipUserInfo.class, prefs);
        settingsInfo = GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, prefs);
        if (settingsInfo == null) {
            settingsInfo = new SettingsInfo();
            GsonWrapper.saveObjectToPrefs(settingsInfo, prefs);
        }

        // Passed to OnScreenTouch.setupUI further down.
        RelativeLayout loginLayout = findViewById(R.id.relLoginLayout);

        edtUser = findViewById(R.id.edtLogUser);
        edtPass = findViewById(R.id.edtLogPassword);

        btnLogin = findViewById(R.id.btnLogin);
        // loginClickListener is a field initialised when the object is constructed, so it already
        // exists here.
        btnLogin.setOnClickListener(loginClickListener);
        btnSignUp = findViewById(R.id.btnSignUp);
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, CreateAccountActivity.class));
            }
        });

        btnForgotPass = findViewById(R.id.btnForgotPass);
        btnForgotPass.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The outcome arrives in onActivityResult under FORGOT_PASSWORD_RESULT.
                startActivityForResult(
                        new Intent(LoginActivity.this, ForgotPasswordActivity.class), FORGOT_PASSWORD_RESULT);
            }
        });

        // The API choice is set up but hidden.
        apiChoice = findViewById(R.id.spnApiType);
        // Create an ArrayAdapter using the string array resource and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.api_dropdown_list, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        apiChoice.setAdapter(adapter);
        // Maps spinner positions to ApiType: 0 to Production, 1 to Staging, 2 to Development. Each
        // choice is saved at once; any other position leaves the settings untouched.
        apiChoice.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                    long id) {
                if (position == 0) {
                    settingsInfo.setApiType(ApiType.Production);
                    GsonWrapper.saveObjectToPrefs(settingsInfo, prefs);
                }
                else if (position == 1) {
                    settingsInfo.setApiType(ApiType.Staging);
                    GsonWrapper.saveObjectToPrefs(settingsInfo, prefs);
                }
                else if (position == 2) {
                    settingsInfo.setApiType(ApiType.Development);
                    GsonWrapper.saveObjectToPrefs(settingsInfo, prefs);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Selects position 0 without animation and hides the spinner, so the API type cannot be
        // changed from this screen.
        apiChoice.setSelection(0, false);
        apiChoice.setVisibility(View.GONE);

        remember_me = findViewById(R.id.remember_me);
        // Starts from the saved keepMeSignIn value, and every toggle is written back to
        // preferences immediately.
        remember_me.setChecked(settingsInfo.keepMeSignIn);
        remember_me.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsInfo.keepMeSignIn = isChecked;
                GsonWrapper.saveObjectToPrefs(settingsInfo, prefs);
            }
        });

        // Defaults to false when the key has never been written.
        firstrun = prefs.getBoolean("firstrun", false);

        OnScreenTouch.setupUI(loginLayout, LoginActivity.this);

        // Three launch modes follow: from a notification, with credentials in the extras, or a
        // plain launch with no extras.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            if (extras.containsKey("fromNotification") && extras.getBoolean("fromNotification")) {
                // A notification launch logs in automatically only when actionid is "2" and a
                // stored user exists; other notification launches just show the form.
                if (extras.containsKey("actionid") && extras.getString("actionid").equals("2")) {			
                    if (voipInfo != null) {
                        yappLogin(voipInfo.voip.oneBill.username, voipInfo.voip.oneBill.password);
                    }
                }
            }
            else {
                //Extras carry user/pass already filled: log in with them
                if (extras.containsKey("username") && extras.containsKey("password")) {
                    String username = extras.getString("username");
                    String password = extras.getString("password");
                    // The credentials are put into the fields before logging in, so they are still
                    // there if the login fails.
                    edtUser.setText(username);
                    edtPass.setText(password);
                    yappLogin(username, password);
                }
            }
        }
        else { //Normal Launch (No extras coming from push notification)
            if (voipInfo != null) {
                // On a plain launch with a stored user: if remember-me is off and the token is
                // empty, the saved password is wiped from the record and the field. If the token
                // is non-empty, login runs with the stored credentials whatever the checkbox says.
                // If remember-me is on and the token is empty, nothing happens here and onResume
                // fills the fields.
                if (!remember_me.isChecked() && voipInfo.token.isEmpty()) {
                    voipInfo.voip.oneBill.password = "";
                    GsonWrapper.saveObjectToPrefs(voipInfo, prefs);
                    edtPass.setText("");
                }
                else if (!voipInfo.token.isEmpty()) {
                    //Access token present. call yapp login
                    yappLogin(voipInfo.voip.oneBill.username, voipInfo.voip.oneBill.password);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Save the screen width of phone
        if (!firstrun) {
            // Display.getSize needs API 13; older devices use getWidth instead. The width is
            // stored under "screenWidth", and commit() writes it synchronously.
            int width;
            android.view.Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                display.getSize(size);
                width = size.x;
            }
            else {
                width = display.getWidth();
            }
            prefs.edit().putInt("screenWidth", width).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //Restore UI states
        if (edtUser.getText().toString().isEmpty() && edtPass.getText().toString().isEmpty()) {
            if (voipInfo != null) {
                String username = voipInfo.voip.oneBill.username;
                if (!username.isEmpty()) edtUser.setText(username);
                String password = voipInfo.voip.oneBill.password;
                if (!password.isEmpty()) edtPass.setText(password);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private OnClickListener loginClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Empty fields are checked before the network, so no request is built for blank input.
            if (edtUser.getText().toString().isEmpty() || edtPass.getText().toString().isEmpty()) {
                showDialogWithAction(DIALOG_NULL_ACTION, getString(R.string.appnameTitle), 
                        getString(R.string.loginEmptyFieldsDesc));
            }
            else {
                // PhoneState is re-read from preferences so the latest saved copy decides; with
                // NoInternet a dialog is shown and no request is sent.
                phoneState = GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, prefs);
                PhoneState.NetworkState state = phoneState.getNetworkState(LoginActivity.this);
                if (state == PhoneState.NetworkState.NoInternet) {
                    showDialogWithAction(DIALOG_NULL_ACTION, getString(R.string.miscNoConnTitle), 
                            getString(R.string.miscNoConnDesc));
                }
                else {
                    yappLogin(edtUser.getText().toString(), edtPass.getText().toString());
                }
            }
        }
    };

    /**
     * Called in case of "Back Pressed"
     */
    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen instead of finishing, so this activity stays in
        // its task.
        final Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * The progress dialog (not cancelable) goes up first, then the JSON body is built. If
     * getPackageInfo or a JSON put throws, the exception is printed and the request is not sent.
     */
    private void yappLogin(String username, String password) {
        JSONObject holder = new JSONObject();
        try {
            PackageInfo pInfo;
            progressDialog = ProgressDialog.show(LoginActivity.this, null, 
                    getString(R.string.loginProgressTitle), false, false);
            holder.put("username", username);
            holder.put("password", password);
            holder.put("deviceOS",     "Android");
            // Sent as the integer API level, not the release name.
            holder.put("deviceOSVersion", android.os.Build.VERSION.SDK_INT);
            holder.put("deviceVendor", android.os.Build.MANUFACTURER);
            holder.put("deviceModel",  android.os.Build.MODEL);
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            holder.put("deviceAppVersion", pInfo.versionName);
            holder.put("deviceid",  Utils.getDeviceID(LoginActivity.this));
            // Push Notifications!!
            holder.put("pushToken", GCMRegisteration.getRegistrationId(LoginActivity.this));
            holder.put("languageid", "1");

            // This activity is passed to the web service task so it can report back through
            // webServiceResponse.
            new WebService.postLoginInfo(LoginActivity.this).execute(holder);
        } catch (Exception e) {
            System.out.println("readJSONFeed " + e.getLocalizedMessage());
        }
    }

    /**
     * Called when webservice completes. Called from WebService.
     * @param status    Result code of the login request
     * @param errorMessage  Message shown when the login fails
     */
    public void webServiceResponse(int status, final String errorMessage) {
        // Null when no login has been started in this instance.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Status 1 means success; -3, -2 and 0 show the server's errorMessage under different
        // titles; 3 uses fixed strings. Any other status only dismisses the progress dialog and
        // shows nothing.
        if (status == 1) {
            // user is valid and logged in, go to main screen
            phoneState = GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, prefs);
            //Generate a new random log prefix letter
            String alphabet = new String("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
            // One random letter from the 26: nextInt(26) yields 0 to 25, so a draw of 3 gives "D".
            // It is committed before LogText receives this context.
            int N = alphabet.length();
            Random r = new Random();
            String logPrefix = String.valueOf(alphabet.charAt(r.nextInt(N)));
            prefs.edit().putString("logPrefix", logPrefix).commit();
            LogText.setContextForLogs(LoginActivity.this);
            //Start Keep Alive service
            Log.v(LOGIN_TAG, "!!!!!!!!!!!!!!Start Service Login !token.isEmpty !!!!!!!!!!!!!!!!");
            startService(new Intent(LoginActivity.this, KeepAliveService.class));		
            // Committed synchronously, so the read two lines later returns true and enableReciever
            // is always called with true here.
            prefs.edit().putBoolean("isReceiverEnabled", true).commit(); //Set Jobs Active
            prefs.edit().putBoolean("isBalancesUpdated", false).commit();  //Reset Balances Updated Flag

            enableReciever(prefs.getBoolean("isReceiverEnabled", false));

            // voipInfo is re-read from preferences and used without a null check, so a stored
            // record must exist by the time status 1 arrives.
            voipInfo = GsonWrapper.retrieveObjectFromPrefs(VoipUserInfo.class, prefs);
            phoneState.setLoggedIn(true);
            GsonWrapper.saveObjectToPrefs(phoneState, prefs);
            voipInfo.voip.oneBill.isLoggedIn = true;
            GsonWrapper.saveObjectToPrefs(voipInfo, prefs);
            // The launch extras are forwarded, so MainActivity also receives values such as
            // fromNotification and actionid.
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
            startActivity(intent);
            // Finishing removes the login screen from the back stack.
            finish();
        }
        else if (status == -3) {
            showDialogWithAction(DIALOG_NULL_ACTION, 
                    getString(R.string.login400), errorMessage);
        }
        else if (status == -2) {
            showDialogWithAction(DIALOG_NULL_ACTION, getString(R.string.login401Title), errorMessage);
        }
        else if (status == 0) { //UNKNOWN
            showDialogWithAction(DIALOG_NULL_ACTION, getString(R.string.login404TitleCode0), errorMessage);
        }
        else if (status == 3) {
            showDialogWithAction(DIALOG_NULL_ACTION, 
                    getString(R.string.login404Title), 
                    getString(R.string.login404Desc));
        }
    }

    /**
     * Shows a general Alert Dialog
     * @param actionID  Action to prform based on selection of positive button
     * @param title     Title of alert dialog
     * @param message   Message to display in alert dialog
     */
    public void showDialogWithAction(final int actionID, String title, String message) {
        // Clears any dialog still open before a new one is built, so two are never stacked.
        if (alertDialog != null && alertDialog.isShowing()) {
            //Just in case if alertDialog was previously shown on a different context(<--->Activity
            //then dismiss it, in case it's still open....
            alertDialog.dismiss();
        }

        alertDialog = new AlertDialog.Builder(this)
        .create();
        alertDialog.setCancelable(false);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // Only DIALOG_NULL_ACTION adds a button; for any other actionID the dialog has no buttons
        // and, being non-cancelable, cannot be dismissed.
        if (actionID == DIALOG_NULL_ACTION) {
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog, int which) { 
                    dialog.dismiss();
                } 
            });
        }
        alertDialog.show();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must equal 12000, and in that case data is dereferenced without a null check.
        if (requestCode == FORGOT_PASSWORD_RESULT && resultCode == FORGOT_PASSWORD_RESULT) {
            Bundle intentBundle = data.getExtras();
            if (intentBundle != null && intentBundle.containsKey("username") && intentBundle.containsKey("password")) {
                String username = intentBundle.getString("username");
                String password = intentBundle.getString("password");
                edtUser.setText(username);
                edtPass.setText(password);
                // performClick runs loginClickListener, so the same empty-field and network checks
                // apply. Sound effects are turned off around it so the programmatic click makes no
                // click sound.
                btnLogin.setSoundEffectsEnabled(false);
                btnLogin.performClick();
                btnLogin.setSoundEffectsEnabled(true);
            }
        }
    }

    /**
     * Enables or disables the KeepAliveService component
     * @param enable  true to enable the component, false to disable it
     */
    private void enableReciever(boolean enable) {
        int state;
        // Maps the flag onto the two PackageManager states.
        if (enable == true) {
            state = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        }
        else {
            state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        }
        // Targets the KeepAliveService component of this package.
        ComponentName appReceiver = new ComponentName(this, KeepAliveService.class);
        PackageManager pm = this.getPackageManager();
        // DONT_KILL_APP keeps the app process running while the component state changes.
        pm.setComponentEnabledSetting(appReceiver, state, PackageManager.DONT_KILL_APP);
    }
}
