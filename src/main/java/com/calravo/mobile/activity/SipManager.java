/*
 * Runs as the app-wide Application object that owns the one PortSIP SDK instance, receives all of
 * its events, and drives SIP registration and call control. Two kinds of state are shared by every
 * method. PhoneState is read from SharedPreferences through GsonWrapper and written back after
 * each change. Session holds in-memory flags for the current call. The expected order is onCreate,
 * then establishConnection, which calls registerPortSip; onRegisterSuccess or onRegisterFailure
 * then finishes the attempt, and destroyConnection or onPauseLogout tears it down. UI changes
 * reach MainActivity's static instance, KeepAliveService's icon and a broadcast carrying the state
 * name.
 */
package com.calravo.mobile.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.portsip.OnPortSIPEvent;
import com.portsip.PortSipSdk;
import com.calravo.mobile.KeepAliveService;
import com.calravo.mobile.PaymentJobService;
import com.calravo.mobile.SipJobReceiver;
import com.calravo.mobile.SipJobService;
import com.calravo.mobile.activity.fragments.InCallDialerFragment;
import com.calravo.mobile.activity.fragments.KeypadFragment;
import com.calravo.mobile.activity.helper.ORMLiteHelper;
import com.calravo.mobile.activity.helper.RecentCallsInfo;
import com.calravo.mobile.activity.helper.SettingsInfo;
import com.calravo.mobile.activity.helper.VoipUserInfo;
import com.calravo.mobile.activity.util.AudioPlayer;
import com.calravo.mobile.activity.util.FontsOverride;
import com.calravo.mobile.activity.util.GsonWrapper;
import com.calravo.mobile.activity.util.InCallTimer;
import com.calravo.mobile.activity.util.LogText;
import com.calravo.mobile.activity.util.PhoneState;
import com.calravo.mobile.activity.util.PhoneState.AppState;
import com.calravo.mobile.activity.util.PhoneState.NetworkState;
import com.calravo.mobile.activity.util.SearchContacts;
import com.calravo.mobile.activity.util.Session;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

/**
 * Registered as the SDK's event listener in onCreate, so every SDK callback below arrives on this
 * single application object.
 */
public class SipManager extends Application implements OnPortSIPEvent {

	private String TAG = "SipManger";
	/**
	 * Created once in onCreate and reused across every register and teardown cycle;
	 * registerPortSip and destroyConnection create and delete its call manager, not the object
	 * itself.
	 */
	private PortSipSdk sdk;
	static SipManager _sipManagerInstance = null;
	private AudioPlayer player;
	SharedPreferences prefs;
	/**
	 * Action of the broadcast sent by showAppStateMsg; receivers read the state from the
	 * "state_name" extra.
	 */
	public static String AppState_ACTION = "com.calravo.AppStatus";
	/**
	 * Static so activities can set it through activityResumed and activityPaused without a
	 * reference; the call callbacks read it to decide whether MainActivity must be brought forward
	 * with an intent.
	 */
	private static boolean activityVisible;

	/**
	 * Set true on each run of the transition timer task and cleared by
	 * stopActivityTransitionTimer.
	 */
	public boolean wasInBackground;
	private Timer mActivityTransitionTimer;
	private TimerTask mActivityTransitionTimerTask;
	/**
	 * Used as both the first delay and the repeat period of the transition timer.
	 */
	private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000; // 2 seconds

	/**
	 * Fair single-permit lock created in onCreate; it serializes establishConnection so two
	 * threads cannot both pass the register-in-progress check.
	 */
	private Semaphore establishConnSemaphore;

	private static final int MAX_AVAILABLE = 1; // max threads inside establishConnection()
	/**
	 * True while a registration or teardown is under way. It is set by establishConnection and
	 * destroyConnection, and cleared by the register callbacks, by the end of destroyConnection,
	 * by onPauseLogout and by the attempt limit.
	 */
	boolean boolAtemtingToRegister = false;
	/**
	 * Limit on establishConnection calls that find a registration already in progress; when the
	 * count reaches it, the flag is forced back to false.
	 */
	static final int MAX_ESTABLISH_CONNECTION_ATTEMPTS = 4;
	int establishConnectionAttempts = 0;
	Dialog progressDialog;
	private SettingsInfo settingsInfo;
	/**
	 * True from onCreate until the first onInviteTrying, which uses it to run a single hold and
	 * unhold on that session.
	 */
	boolean boolPortsipJustCreated = true;
	/**
	 * In-memory call flags (ringing, in session, id, mute, speaker) that the callbacks and
	 * call-control methods read to choose between reject, hang up or no action; unlike PhoneState
	 * it is not persisted.
	 */
	public Session session;
	
	

	static {
		// Loads the native library behind the SDK when the class is first loaded; a missing
		// library is only logged and class loading continues.
		try {
			System.loadLibrary("portsipcore");
			
		} catch (UnsatisfiedLinkError e) {
			Log.d("TAG : Unsatisfied Error", e.toString());
			
		}
	}

	/**
	 * Sets the default fonts and then builds the objects every other method relies on; nothing
	 * else in this class creates the SDK, the lock or Session.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		FontsOverride.setDefaultFont(this, "DEFAULT", "Helvetica.ttf");
		FontsOverride.setDefaultFont(this, "MONOSPACE", "Helvetica.ttf");
		FontsOverride.setDefaultFont(this, "SERIF", "Helvetica.ttf");
		FontsOverride.setDefaultFont(this, "SANS_SERIF", "Helvetica.ttf");
		
		// The SDK object and its listener are set up here once per process, and
		// boolPortsipJustCreated is re-armed with them.
		sdk = new PortSipSdk();
		sdk.setOnPortSIPEvent(this);
		boolPortsipJustCreated = true;
		establishConnSemaphore = new Semaphore(MAX_AVAILABLE, true);
		prefs = getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
		// This is only a first snapshot; registerPortSip reloads settingsInfo before each
		// registration so later setting changes are picked up.
		settingsInfo = GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, prefs);
		player = AudioPlayer.getInstance(this);
		session = new Session();		
	}

	/**
	 * The task first runs after 2 s and then every 2 s until stopActivityTransitionTimer cancels
	 * the Timer. If no call is ringing or active and MainActivity exists, the task logs out
	 * through onPauseLogout and cancels itself.
	 */
	public void startActivityTransitionTimer() {
	        Log.e(TAG, "startActivityTransitionTimer()");
		this.mActivityTransitionTimer = new Timer();
		this.mActivityTransitionTimerTask = new TimerTask() {
			public void run() {
				if (!session.getRecvCallState() && !session.getSessionState()) {
					// While a call rings or runs, logout is skipped and the task comes back 2 s
					// later to check again; wasInBackground is still set on every run.
					if (MainActivity.instance() != null) {
						onPauseLogout();
						if (SipManager.this.mActivityTransitionTimerTask != null) {
							SipManager.this.mActivityTransitionTimerTask.cancel();
						}
					}
				}
				SipManager.this.wasInBackground = true;
			}
		};

		this.mActivityTransitionTimer.scheduleAtFixedRate(this.mActivityTransitionTimerTask, MAX_ACTIVITY_TRANSITION_TIME_MS, MAX_ACTIVITY_TRANSITION_TIME_MS);
	}

	/**
	 * Cancelling the Timer also drops its pending task; a null timer, when start was never called,
	 * is skipped.
	 */
	public void stopActivityTransitionTimer() {
	        Log.e(TAG, "stopActivityTransitionTimer()");
		if (this.mActivityTransitionTimer != null) {
			this.mActivityTransitionTimer.cancel();
		}

		this.wasInBackground = false;
	}


	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.e(TAG, "onTerminate()");
		
	}

	/**
	 * @return the PortSIP SDK instance
	 */
	public PortSipSdk getPortSIPSDK() {
		return this.sdk;
	}

	/**
	 * The argument works opposite to the flag: 1 clears wifi-only and any other value sets it.
	 * After saving, it acts only when the current network is not Wi-Fi. Clearing the flag there
	 * calls reRegisterPortSip, which only runs destroyConnection, and setting it drops the
	 * connection directly. On Wi-Fi neither case touches the SIP stack.
	 */
	public void changeWifiOnly(int wifiOnly) {
		Log.e(TAG, "changeWifiOnly");
		PhoneState phoneState = GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, prefs);
		if (wifiOnly == 1) {
			phoneState.setWifiOnly(false);
			GsonWrapper.saveObjectToPrefs(phoneState, prefs);
			if (phoneState.getNetworkState(SipManager.this) != NetworkState.Wifi)
				reRegisterPortSip();
		} else {
			phoneState.setWifiOnly(true);
			GsonWrapper.saveObjectToPrefs(phoneState, prefs);
			if (phoneState.getNetworkState(SipManager.this) != NetworkState.Wifi)
				destroyConnection();
		}

	}

	/**
	 * 
	 * Logs into the SIP service
	 * 
	 * Step 1 make sure that we should get a connection
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void establishConnection() {
		// The outer catch takes an InterruptedException from acquire. It also takes any runtime
		// exception thrown inside the locked block, after finally has returned the permit; both
		// are only logged.
		try {
			establishConnSemaphore.acquire();
		PhoneState phoneState = null;
		try {
			Log.e(TAG, "establishConnection() STEP = 1");
			// A call that finds a registration in progress does not register; it only counts
			// itself. With a limit of 4, calls 1 to 3 leave the count at 1, 2 and 3. Call 4
			// reaches 4, clears the flag and zeroes the count without registering, so call 5
			// starts a fresh attempt.
			if (boolAtemtingToRegister) {
				Log.e(TAG, "establishConnection() STEP = 2");
				establishConnectionAttempts++;
				if(establishConnectionAttempts >= MAX_ESTABLISH_CONNECTION_ATTEMPTS){
					LogText.appendLog("OH NOES!! Establish Connection ran too many times with boolAtemtingToRegister= true. We need to reset and try again");
					Log.e(TAG, "OH NOES!! Establish Connection ran too many times.\n boolAtemtingToRegister = " + boolAtemtingToRegister + " \n attemp = " + establishConnectionAttempts +". We need to reset and try again");
					boolAtemtingToRegister = false;
					establishConnectionAttempts = 0;
				}

			} else {
				// Set before every check below, so each dead-end return leaves it true; only the
				// register callbacks, destroyConnection, onPauseLogout or the attempt limit clear
				// it again.
				boolAtemtingToRegister = true;

				Log.e(TAG, "establishConnection() STEP = 3");
		
				phoneState = GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, prefs);
				// Only NotConnected or Connecting are moved to Connecting here; Connected and
				// NotAllowed are left for the checks below.
				if (phoneState.getAppState() == AppState.NotConnected || phoneState.getAppState() == AppState.Connecting) {
					phoneState.setAppState(AppState.Connecting);
					GsonWrapper.saveObjectToPrefs(phoneState, prefs);
					showAppStateMsg(AppState.Connecting.toString());
					Log.e(TAG, "establishConnection() STEP = 4");
				}
			
		
					
			
				// Registration needs a logged-in user whose SIP stack is not yet initialized.
				// onRegisterSuccess sets Initialized, so a registered phone is not registered a
				// second time.
				if (phoneState.isLoggedIn() && !phoneState.isInitialized()) {
	
					if (phoneState.getNetworkState(SipManager.this) == NetworkState.NoInternet) {
						//No Network Connection
						
						LogText.appendLog(TAG + " EstablishConnection NoInternet");
						Log.v(TAG, "EstablishConnection NoInternet");
						phoneState.setAppState(AppState.NotConnected);
						GsonWrapper.saveObjectToPrefs(phoneState, prefs);
						showAppStateMsg(AppState.NotConnected.toString());
			
						try {
							if (MainActivity.isInstanciated())
							MainActivity.instance().showDialogWithAction(MainActivity.DIALOG_ACTION_NO_LOG_DESC_DIALOG, getString(R.string.miscNoLogTitle), getString(R.string.miscNoLogDesc));
						} catch (IllegalStateException ise) {
							System.out.println("SipManager - establishConnection " + ise.getLocalizedMessage());
						}
						Log.e(TAG, "establishConnection() STEP = 6 DEAD END");
						return;					
					} else if (phoneState.getNetworkState(SipManager.this) == NetworkState.Mobile && phoneState.wifiOnly) {
						// Reached on mobile data while wifi-only is set: the state becomes
						// NotAllowed and no registration is tried.
						phoneState.setAppState(AppState.NotAllowed);
						showAppStateMsg(AppState.NotAllowed.toString());
						GsonWrapper.saveObjectToPrefs(phoneState, prefs);
						Log.e(TAG, "establishConnection() STEP = 7 DEAD END");
						return;
					} else {
						//Phone has connection, good to register
						LogText.appendLog(TAG + " EstablishConnection Connecting/Not Connected");
						Log.v(TAG, "EstablishConnection Connecting/Not Connected");
						phoneState.setAppState(AppState.Connecting);
						GsonWrapper.saveObjectToPrefs(phoneState, prefs);
						showAppStateMsg(AppState.Connecting.toString());
						// The icon and MainActivity are refreshed before registering so Connecting
						// shows while it runs; the outcome arrives later through onRegisterSuccess
						// or onRegisterFailure.
						if(KeepAliveService.isReady()) { 
							KeepAliveService.instance().refreshNetworkIcon();
					        }
					        if (MainActivity.isInstanciated()) {
					        	MainActivity.instance().onConnectivityChange();
					        	MainActivity.instance().closeDialog();
					        }
						Log.e(TAG, "establishConnection() STEP = 8");
						registerPortSip();
						Log.e(TAG, "establishConnection() STEP = 9");
						LogText.appendLog(TAG + " EstablishConnection Register Server");
						Log.e(TAG, "EstablishConnection Register Server");
					}
				}  else {
					Log.e(TAG, "establishConnection() STEP = 5 DEAD END \n phoneState.isLoggedIn() = " + phoneState.isLoggedIn() + "\n phoneState.isInitialized() = "+ phoneState.isInitialized());
				}
			}
	
	} finally {
		establishConnSemaphore.release();
	}
		} catch (Exception e1) {
			Log.e(TAG, "establishConnection() STEP EARLY EXIT DUE TO LOCK");
			Log.e(TAG, "Establish Connection Skipped");
		}
	}

	/**
	 * Reloads the saved settings and account on every call, then runs the SDK steps in order: call
	 * manager, initialize, audio options, setUser, license key, registerServer. A non-zero result
	 * from initialize or setUser saves the state as not initialized and stops there. Success here
	 * only starts registration; Connected is set later by onRegisterSuccess. The saved
	 * VoipUserInfo must hold at least one user with at least one domain.
	 */
	public void registerPortSip() {
		Log.e(TAG, "registerPortSip()");
		PhoneState phoneState = GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, prefs);
		settingsInfo = GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, prefs);

		// random local SIP port
		 Random r = new Random();
		 // Picks a local SIP port in 5060..9999: nextInt(4940) yields 0..4939, so 0 gives 5060 and
		 // 4939 gives 9999.
		 int localPort = r.nextInt(4940) + 5060;
		String localIPAddress = "0.0.0.0";		
		VoipUserInfo voipInfo = GsonWrapper.retrieveObjectFromPrefs(VoipUserInfo.class, prefs);
		sdk.CreateCallManager(this);

		int error = sdk.initialize(settingsInfo.getTransportType(), -1, "", 1, "YApp Mobile",
				0, 0);
		if (error != 0) {
			phoneState.setInitialized(false);
			GsonWrapper.saveObjectToPrefs(phoneState, prefs);
			Log.e(TAG + "Initialize failed", "Initialize failed info " + error);
			LogText.appendLog(TAG + "Initialize failed Initialize failed info " + error);
		} else {
			// set Audio/video properties
			setAVArguments();

			String sipUserName = voipInfo.voip.users[0].sipUsername;
			String displayName = voipInfo.voip.oneBill.firstName + " " + voipInfo.voip.oneBill.lastName;
			String authName = voipInfo.voip.users[0].sipUsername;
			String password = voipInfo.voip.users[0].sipPassword;
			String userDomain = "";
			String sipServer = voipInfo.voip.users[0].domains[0].server;
			int SIP_SERVER_PORT = settingsInfo.getSipPort();
			String stunServer = "";
			int stunPort = 0;
			// The STUN server and port are sent only when STUN is enabled in settings; otherwise
			// setUser gets an empty server and port 0.
			if (settingsInfo.isSTUNEnabled) {
				stunServer = voipInfo.voip.users[0].stunServer.server;
				stunPort = voipInfo.voip.users[0].stunServer.port;
			}
			// No outbound proxy is used: a null server and port 0.
			String outboundServer = null;
			int outboundPort = 0;

			error = sdk.setUser(sipUserName, displayName, authName, password, localIPAddress, localPort, userDomain, sipServer, SIP_SERVER_PORT, stunServer, stunPort, outboundServer, outboundPort);
			if (error != 0) {
				phoneState.setInitialized(false);
				GsonWrapper.saveObjectToPrefs(phoneState, prefs);
				Log.e(TAG + "SetUserInfo failed", "SetUserInfo failed info " + error);
				LogText.appendLog(TAG + "SetUserInfo failed SetUserInfo failed info " + error);
			}
			else{	
				// ------ PORTSIP API SETUP -------------
				sdk.setLicenseKey(getString(R.string.portListenerLicenseKey));
				sdk.registerServer(120, 3);
				sdk.enableSessionTimer(7);
				
				
	
				LogText.appendLog(TAG + " registerPortSip Initialized");
				Log.e(TAG, "registerPortSip Initialized");
				
			}
		}
	}

	/**
	 * Replaces the codec list with one codec chosen by settingsInfo.bandwidth; 0 and 18 are the
	 * RTP static payload types for PCMU and G.729. Any other bandwidth value leaves the list
	 * empty, which callNumber checks before dialing. It reads the settingsInfo field, so
	 * registerPortSip's reload must come first. Each audio-processing setting maps a boolean to
	 * the SDK's argument, and the loudspeaker is set off on each call.
	 */
	void setAVArguments() {
		Log.e(TAG, "setAVArguments()");
		sdk.clearAudioCodec();
		
		// bandwidth 1 = PCMU, 2 = G729
		if(settingsInfo.bandwidth == 1)
			sdk.addAudioCodec(0);
		else if(settingsInfo.bandwidth == 2)
			sdk.addAudioCodec(18);
		
		sdk.enableVAD(settingsInfo.isVADEnabled);
		sdk.enableAEC(settingsInfo.isAECEnabled ? 7 : 0);
		sdk.enableAGC(settingsInfo.isAGCEnabled ? 1 : 0);
		sdk.enableANS(settingsInfo.isANSEnabled ? 1 : 0);
		sdk.enableCNG(settingsInfo.isCNGEnabled);
		sdk.setLoudspeakerStatus(false);

	}

	/**
	 * Tears down the SIP stack for a logged-in user; when the user is not logged in, nothing past
	 * the flag reset runs. A ringing call is rejected with SIP 486 Busy Here and an active call is
	 * hung up. The stack is then unregistered, uninitialized and its call manager deleted, in that
	 * order. The new state is NotAllowed when wifi-only blocks the current network, else
	 * NotConnected.
	 */
	@SuppressLint("NewApi")
	public void destroyConnection() {
		Log.e(TAG, "destroyConnection()");
		// Raised during teardown so establishConnection calls made meanwhile count attempts
		// instead of registering; it is lowered again at the end.
		boolAtemtingToRegister = true;
		establishConnectionAttempts = 0;
		PhoneState phoneState = GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, prefs);
		if (phoneState.isLoggedIn()) {

			// while receiving a call
			if (session.getRecvCallState()) {
				sdk.rejectCall(session.getSessionId(), 486);
				InCallTimer.stopTimer();
				session.reset();
				try {
				// Clicking the end button with sound effects briefly off runs the fragment's own
				// end handling without a click sound; any exception from this UI path is
				// swallowed.
				if (MainActivity.isInstanciated() && MainActivity.instance().getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT") instanceof InCallDialerFragment) {
					InCallDialerFragment.endButton.setSoundEffectsEnabled(false);
					InCallDialerFragment.endButton.performClick();
					InCallDialerFragment.endButton.setSoundEffectsEnabled(true);            
				}
				}
				catch(Exception e) {
					
				}
			}
			// while in a call
			if (session.getSessionState()) {

				sdk.hangUp(session.getSessionId());
				InCallTimer.stopTimer();
				
				session.reset();

					if (MainActivity.isInstanciated() && MainActivity.instance().getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT") instanceof InCallDialerFragment) {
						InCallDialerFragment.endButton.setSoundEffectsEnabled(false);
						InCallDialerFragment.endButton.performClick();
						InCallDialerFragment.endButton.setSoundEffectsEnabled(true);

					}
				
			}

			LogText.appendLog("unRegisterPortSip if connected: " + PhoneState.AppState.NotConnected.toString());
			Log.v(TAG, "UnRegister Server: unInitializeSDK");
			sdk.unRegisterServer();
			sdk.unInitialize();
			sdk.DeleteCallManager();
			if (phoneState.wifiOnly && phoneState.getNetworkState(SipManager.this) != NetworkState.Wifi) {
				LogText.appendLog(TAG + " DestroyConnection wifiOnly: " + PhoneState.AppState.NotAllowed.toString());
				Log.v(TAG, "DestroyConnection wifiOnly " + PhoneState.AppState.NotAllowed.toString());
				phoneState.setAppState(AppState.NotAllowed);
				
			} else
				phoneState.setAppState(PhoneState.AppState.NotConnected);
			// Clearing Initialized lets the next establishConnection register again.
			phoneState.setInitialized(false);
			GsonWrapper.saveObjectToPrefs(phoneState, prefs);
			LogText.appendLog(TAG + " DestoryConnection UnRegister Server");
			Log.v(TAG, "DestoryConnection UnRegister Server");
			
		        if(KeepAliveService.isReady()) { 
				KeepAliveService.instance().refreshNetworkIcon();
		        }
		        if (MainActivity.isInstanciated()) {
		        	MainActivity.instance().onConnectivityChange();
		        	MainActivity.instance().closeDialog();
		        }
			boolAtemtingToRegister = false;
			establishConnectionAttempts = 0;
		}
	}
	
	/**
	 * Returns true only when the app state is Connected. Otherwise it
	 * shows the dialog for that state and returns false. When not logged in it returns false and
	 * shows nothing.
	 */
	public boolean dialNumber() {
		Log.e(TAG, "dialNumber()");
		boolean canDial = false;
		PhoneState phoneState = GsonWrapper.retrieveObjectFromPrefs(PhoneState.class,prefs);
		if (phoneState.isLoggedIn()) {
			
			if (phoneState.getAppState() == PhoneState.AppState.Connected) {
				canDial = true;
			} else if (phoneState.getNetworkState(SipManager.this) == NetworkState.NoInternet) {
				if(MainActivity.isInstanciated())
					MainActivity.instance().showDialogWithAction(MainActivity.instance().DIALOG_NULL_ACTION, getString(R.string.miscNoConnTitle), getString(R.string.miscNoConnDesc));
			} else if (phoneState.getAppState() == PhoneState.AppState.NotAllowed) {
				if(MainActivity.isInstanciated())
					MainActivity.instance().showDialogWithAction(MainActivity.instance().DIALOG_NULL_ACTION, getString(R.string.notifyNotAllowedTitle), getString(R.string.notifyNotAllowedDesc));
			} else if (phoneState.getAppState() == PhoneState.AppState.NotConnected || phoneState.getAppState() == PhoneState.AppState.Connecting){
			if(MainActivity.isInstanciated())
				MainActivity.instance().showDialogWithAction(MainActivity.DIALOG_ACTION_NO_LOG_DESC_DIALOG, getString(R.string.miscNoLogTitle), getString(R.string.miscNoLogDesc));
			}

		}
		return canDial;
	}

	/**
	 * Only tears down; this method does not call registerPortSip itself.
	 */
	public void reRegisterPortSip() {

		Log.e(TAG, "reRegisterPortSip");
		LogText.appendLog("reRegisterPortSip");
		destroyConnection();
	}

	/**
	 * Handles a lost network. It forces NotConnected and broadcasts it, then ends any call. If the
	 * in-call screen is current, it swaps that screen for the keypad, first starting MainActivity
	 * when no activity is visible.
	 */
	public void noConnectionUpdate() {
		Log.e(TAG, "noConnectionUpdate");
		PhoneState phoneState = GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, prefs);
		
			phoneState.setAppState(PhoneState.AppState.NotConnected);
			showAppStateMsg(AppState.NotConnected.toString());
			GsonWrapper.saveObjectToPrefs(phoneState, prefs);
		// A ringing call takes precedence: it is rejected with 486, and only when nothing is
		// ringing is an active call hung up.
		if (session.getRecvCallState()) {
			sdk.rejectCall(session.getSessionId(), 486);
			InCallTimer.stopTimer();
			session.reset();
		} else if (session.getSessionState()) {
			sdk.hangUp(session.getSessionId());
			InCallTimer.stopTimer();
			session.reset();		
		}

		// while in a call
		if (MainActivity.isInstanciated() && MainActivity.instance().getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT") instanceof InCallDialerFragment) {
			if (!SipManager.this.isActivityVisible()) {
				Intent startIntent = new Intent(SipManager.this, MainActivity.class);
				startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(startIntent);
				MainActivity.instance().switchContentWithTopBottomAnimation(new KeypadFragment());
			} else {
				MainActivity.instance().switchContentWithTopBottomAnimation(new KeypadFragment());
			}
			
			
		}
		
	        if(KeepAliveService.isReady()) { 
			KeepAliveService.instance().refreshNetworkIcon();
	        }
        
	        if (MainActivity.isInstanciated()) {
	        	MainActivity.instance().onConnectivityChange();
	        	MainActivity.instance().closeDialog();
	        }

	}
	
	/**
	 * Opens a per-user database named after the first user's id plus ".db"; for example, user id
	 * 42 gives 42.db. Each call builds a new helper, so the caller must close it, as
	 * onInviteIncoming does.
	 */
	public ORMLiteHelper getDatabaseHelper() {
		

		VoipUserInfo user = GsonWrapper.retrieveObjectFromPrefs(VoipUserInfo.class, prefs);
		ORMLiteHelper dbHelper = new ORMLiteHelper(getApplicationContext(), user.voip.users[0].userid + ".db");
		return dbHelper;
	}

	
	// ------------------------ PORTSIP CALLBACKS ------------------------

	@Override
	public void onACTVTransferFailure(long sessionId, String reason, int code) {
		// Not Implemented
	}

	@Override
	public void onACTVTransferSuccess(long sessionId) {
		// Not Implemented
	}

	@Override
	public void onAudioRawCallback(long sessionId, int enum_audioCallbackMode, byte[] data, int dataLength, int samplingFreqHz) {
		// Not Implemented
	}

	/**
	 * The far end picked up an outgoing call: any ringtone stops, Session is marked active with
	 * this id, the call timer starts and OnCall is saved.
	 */
	@Override
	public void onInviteAnswered(long sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecNames, String videoCodecNames, boolean existsAudio,
			boolean existsVideo) {
		Log.e(TAG, "onInviteAnswered");
		System.out.println("onInviteAnswered");
		PhoneState phoneState = GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, prefs);
		
		if(player != null)
			player.stopRingtone(); 
		
		session.setSessionState(true);
		session.setSessionId(sessionId);
		phoneState.setCallState(PhoneState.CallState.OnCall);
		
		InCallTimer.startTimer();
		if(InCallDialerFragment.callStatus != null)
			InCallDialerFragment.callStatus.setText(getString(R.string.incallStatusConnected));

		// Flags in prefs that a call got through; the flag is only written here, not read in this
		// class.
		prefs.edit().putBoolean("isBalancesUpdated", true).commit();

		GsonWrapper.saveObjectToPrefs(phoneState, prefs);
	}

	@Override
	public void onInviteBeginingForward(String forwardTo) {
		// Not Implemented
	}

	/**
	 * The call was closed by the SDK. The state goes to Idle, the session is hung up and Session
	 * cleared before the UI reacts. If the in-call screen is current, MainActivity is brought
	 * forward when not visible, and the end button is clicked so the fragment runs its end
	 * handling.
	 */
	@Override
	public void onInviteClosed(final long sessionId) {
		Log.e(TAG, "onInviteClosed");
		System.out.println("onInviteClosed");
		Log.v("Invite Closed", getString(R.string.portListenerInviteClosed));
		PhoneState phoneState = GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, prefs);
		
		if(player != null)
			player.stopRingtone(); 
		phoneState.setCallState(PhoneState.CallState.Idle);
		GsonWrapper.saveObjectToPrefs(phoneState, prefs);
		
		sdk.hangUp(sessionId);
		session.reset();
		InCallTimer.stopTimer();
		if(InCallDialerFragment.callStatus != null)
			InCallDialerFragment.callStatus.setText(getString(R.string.incallStatusDisconnected));
		if (MainActivity.isInstanciated() && MainActivity.instance().getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT") instanceof InCallDialerFragment) {
			if (!SipManager.this.isActivityVisible()) {
				Intent startIntent = new Intent(SipManager.this, MainActivity.class);
				startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(startIntent);
			}
				InCallDialerFragment.endButton.setSoundEffectsEnabled(false);
				InCallDialerFragment.endButton.performClick();
				InCallDialerFragment.endButton.setSoundEffectsEnabled(true);

		}
	}

	/**
	 * Marks OnCall and clears the incoming-call notification; unlike onInviteAnswered, it neither
	 * starts the timer nor touches Session.
	 */
	@Override
	public void onInviteConnected(long sessionId) {

		Log.e(TAG, "onInviteConnected");
		System.out.println("onInviteConnected");
		if(InCallDialerFragment.callStatus != null)
			InCallDialerFragment.callStatus.setText(getString(R.string.incallStatusConnected));
		
		PhoneState phoneState = GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, prefs);
		
		if(player != null)
			player.stopRingtone();
		phoneState.setCallState(PhoneState.CallState.OnCall);
		GsonWrapper.saveObjectToPrefs(phoneState, prefs);
		if(KeepAliveService.isReady())
			KeepAliveService.instance().clearNotification(SipManager.this, KeepAliveService.INCOMING_CALL_ID);
	}

	/**
	 * Same cleanup as onInviteClosed except that it does not hang up and does not bring
	 * MainActivity forward; the reason and code are only logged.
	 */
	@Override
	public void onInviteFailure(long sessionId, String reason, int code) {
		Log.e(TAG, "onInviteFailure");
		System.out.println("onInviteFailure " + reason + " " + code);
		LogText.appendLog("onInviteFailure " + reason + " " + code);
		PhoneState phoneState = GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, prefs);
		if(player != null)
			player.stopRingtone();

		phoneState.setCallState(PhoneState.CallState.Idle);
		session.reset();
		InCallTimer.stopTimer();
		if(InCallDialerFragment.callStatus != null)
			InCallDialerFragment.callStatus.setText(getString(R.string.incallStatusDisconnected));
		if (MainActivity.isInstanciated() && MainActivity.instance().getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT") instanceof InCallDialerFragment) {
				InCallDialerFragment.endButton.setSoundEffectsEnabled(false);
				InCallDialerFragment.endButton.performClick();
				InCallDialerFragment.endButton.setSoundEffectsEnabled(true);
		}
		GsonWrapper.saveObjectToPrefs(phoneState, prefs);
	}

	/**
	 * Handles one call at a time: an invite arriving while another call is ringing or active is
	 * rejected with SIP 486 Busy Here. Otherwise it marks ringing, plays the ringtone, saves
	 * Ringing and Incoming, and writes the caller to the recent-calls table. It then shows the
	 * in-call fragment in a visible MainActivity or starts MainActivity with the record and an
	 * incomingCall extra.
	 */
	@Override
	public void onInviteIncoming(long sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecNames, String videoCodecNames, boolean existsAudio,
			boolean existsVideo) {
		Log.e(TAG, "onInviteIncoming");
		System.out.println("onInviteIncoming");
		 if (!session.getRecvCallState() && !session.getSessionState()) {

		session.setRecvCallState(true);
		
		if(player != null)
			player.playRingtone();

		PhoneState phoneState = GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, prefs);
		phoneState.setCallState(PhoneState.CallState.Ringing);
		phoneState.setCallDirectionState(PhoneState.CallDirection.Incoming);
		GsonWrapper.saveObjectToPrefs(phoneState, prefs);

		Bundle incomingCallData = new Bundle();
		Fragment newFragment = new InCallDialerFragment();
		
		// strip the scheme and the domain from the caller URI
		caller = caller.replaceAll("[^@]*\\:|\\@.*", "");
		
		// The strip above turns "sip:1234@host:5060" into "1234": the first alternative removes
		// "sip:" and the second removes "@host:5060". The search result list must hold at least
		// seven entries, which are read by index into the record.
		ArrayList<String> contact = SearchContacts.searchContacts(SipManager.this, caller, "Recent", "Missed", "FREE");
		RecentCallsInfo recentRecord = new RecentCallsInfo(contact.get(0), contact.get(1), contact.get(2), contact.get(3), contact.get(4), contact.get(5), contact.get(6));
		// get the current recent counter setting
		int count = prefs.getInt("recentCallsCounter", 0);
		// and increase the counter by 1, for the new record
		count += 1;
		// update the setting with the new value
		prefs.edit().putInt("recentCallsCounter", count).commit();
		// Insert an entry to the DB for our new call
		ORMLiteHelper dbHelper = getDatabaseHelper();
		// A failed insert is only printed; the helper is closed either way and call handling goes
		// on.
		try {
			dbHelper.getRecentDataDao().create(recentRecord);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		dbHelper.close();
		// Send the new data as arguments to the new fragment
		incomingCallData.putParcelable("recentRecord", recentRecord);
		newFragment.setArguments(incomingCallData);
		
		// The id stored here is the one answerCall and endCall later pass to the SDK.
		session.setSessionId(sessionId);
		PowerManager pm = (PowerManager) SipManager.this.getSystemService(Context.POWER_SERVICE);
		// With ACQUIRE_CAUSES_WAKEUP the screen turns on when the lock is acquired; the lock is
		// released right after startActivity, and ON_AFTER_RELEASE keeps the screen on briefly
		// after that.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "SipManager");
		
		
		if (MainActivity.isInstanciated()) {
			
			// When MainActivity exists but is not in front, it is launched with CLEAR_TOP and
			// SINGLE_TOP so the existing instance gets the call data; when it is in front, the
			// drawer is closed and the fragment is swapped in directly.
			if (!SipManager.this.isActivityVisible()) {
				if (!wl.isHeld())
					wl.acquire();

				Intent startIntent = new Intent().setClassName("com.calravo.mobile.activity", "com.calravo.mobile.activity.MainActivity");
				startIntent.putExtras(incomingCallData);
				startIntent.putExtra("incomingCall", true);
				startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(startIntent);

				if (wl.isHeld())
					wl.release();
			} else {
				if (MainActivity.instance().mDrawerLayout.isDrawerOpen(MainActivity.instance().mDrawerLinear)) {
					MainActivity.instance().mDrawerLayout.closeDrawer(MainActivity.instance().mDrawerLinear);
				}

				MainActivity.instance().switchContentWithBottomTopAnimation(newFragment);
			}

		} else {
			
			// With no MainActivity instance yet, the intent creates one, carrying the recent
			// record and the incomingCall flag.
			if (!wl.isHeld())
				wl.acquire();

			Intent startIntent = new Intent().setClassName("com.calravo.mobile.activity", "com.calravo.mobile.activity.MainActivity");
			startIntent.putExtras(incomingCallData);
			startIntent.putExtra("incomingCall", true);
			startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(startIntent);

			if (wl.isHeld())
				wl.release();
		}

		 } else 
			 sdk.rejectCall(sessionId, 486);
	}
	
	/**
	 * Progress on an outgoing call: Ringing is saved and the in-call screen shows the dialing text
	 * if it exists.
	 */
	@Override
	public void onInviteRinging(long sessionId, String statusText, int statusCode) {
		System.out.println("onInviteRinging");
		Log.e(TAG, "onInviteRinging");
		PhoneState phoneState = GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, prefs);
		phoneState.setCallState(PhoneState.CallState.Ringing);
		GsonWrapper.saveObjectToPrefs(phoneState, prefs);
		if(InCallDialerFragment.callStatus != null)
			InCallDialerFragment.callStatus.setText(getString(R.string.incallStatusDialing));

	}

	/**
	 * Marks a session and whether early media exists, but only when no call is yet flagged as
	 * ringing or active.
	 */
	@Override
	public void onInviteSessionProgress(long sessionId, String audioCodecNames, String videoCodecNames, boolean existsEarlyMedia, boolean existsAudio, boolean existsVideo) {
		Log.e(TAG, "onInviteSessionProgress");
		System.out.println("onInviteSessionProgress");
		if (!session.getRecvCallState() && !session.getSessionState()) {

		session.setSessionState(true);
		session.setEarlyMedia(existsEarlyMedia);
		
		}
	}

	/**
	 * Saves Ringing and shows the dialing text. On the first trying event since onCreate it holds
	 * and then unholds the session once; after that, only onCreate sets the flag again.
	 */
	@Override
	public void onInviteTrying(long sessionId) {
		Log.e(TAG, "onInviteTrying");
		System.out.println("onInviteTrying");
		PhoneState phoneState = GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, prefs);
		phoneState.setCallState(PhoneState.CallState.Ringing);
		GsonWrapper.saveObjectToPrefs(phoneState, prefs);
		if(InCallDialerFragment.callStatus != null)
			InCallDialerFragment.callStatus.setText(getString(R.string.incallStatusDialing));
		
		if(boolPortsipJustCreated){
			// Hold is always followed at once by unHold on the same session id.
			sdk.hold(sessionId);
			sdk.unHold(sessionId);
			boolPortsipJustCreated= false;
		}
	}

	@Override
	public void onInviteUpdated(long sessionId, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo) {
		Log.e(TAG, "onInviteUpdated");
		// Not Implemented

	}

	@Override
	public void onPlayAudioFileFinished(long sessionId, String fileName) {
		Log.e(TAG, "onPlayAudioFileFinished");
		System.out.println("onPlayAudioFileFinished");
		// Not Implemented
	}

	@Override
	public void onPlayVideoFileFinished(long sessionId) {
		Log.e(TAG, "onPlayVideoFileFinished");
		System.out.println("onPlayVideoFileFinished");
		// Not Implemented
	}

	@Override
	public void onPresenceOffline(String fromDisplayName, String from) {
		Log.e(TAG, "onPresenceOffline");
		System.out.println("onPresenceOffline");
		// Not Implemented
	}

	@Override
	public void onPresenceOnline(String fromDisplayName, String from, String stateText) {
		Log.e(TAG, "onPresenceOnline");
		System.out.println("onPresenceOnline");
		// Not Implemented
	}

	@Override
	public void onPresenceRecvSubscribe(long subscribeId, String fromDisplayName, String from, String subject) {
		Log.e(TAG, "onPresenceRecvSubscribe");
		// Not Implemented
	}

	/**
	 * A transfer request during a ringing or active call is rejected; otherwise this method does
	 * nothing with it.
	 */
	@Override
	public void onReceivedRefer(long sessionId, long referId, String to, String from, String referSipMessage) {
		System.out.println("onReceivedRefer");
		Log.e(TAG, "onReceivedRefer");
		 if (session.getRecvCallState() || session.getSessionState()) {
			 sdk.rejectRefer(referId);
			 return;
		 }
	}

	@Override
	public void onReceivedRTPPacket(long sessionId, boolean isAudio, byte[] RTPPacket, int packetSize) {
		Log.e(TAG, "onReceivedRTPPacket");
		System.out.println("onReceivedRTPPacket");
		// Not Implemented
	}

	@Override
	public void onReceivedSignaling(long sessionId, String message) {
		Log.e(TAG, "onReceivedSignaling");
		System.out.println("onReceivedSignaling");
		// Not Implemented
	}

	@Override
	public void onRecvDtmfTone(long sessionId, int tone) {
		Log.e(TAG, "onRecvDtmfTone");
		System.out.println("onRecvDtmfTone");
		// Not Implemented
	}

	@Override
	public void onRecvInfo(String infoMessage) {
		Log.e(TAG, "onRecvInfo");
		System.out.println("onRecvInfo");
		// Not Implemented
	}

	@Override
	public void onRecvMessage(long sessionId, String mimeType, String subMimeType, byte[] messageData, int messageDataLength) {
		Log.e(TAG, "onRecvInfo");
		// Not Implemented
	}

	@Override
	public void onRecvOptions(String optionsMessage) {
		Log.e(TAG, "onRecvOptions");
		System.out.println("onRecvOptions");
		// Not Implemented
	}

	@Override
	public void onRecvOutOfDialogMessage(String fromDisplayName, String from, String toDisplayName, String to, String mimeType, String subMimeType, byte[] messageData, int messageDataLength) {
		Log.e(TAG, "onRecvOutOfDialogMessage");
		System.out.println("onRecvOutOfDialogMessage");
		// Not Implemented
	}

	@Override
	public void onReferAccepted(long sessionId) {
		Log.e(TAG, "onReferAccepted");
		System.out.println("onReferAccepted");
		// Not Implemented
	}

	@Override
	public void onReferRejected(long sessionId, String reason, int code) {
		Log.e(TAG, "onReferRejected");
		// Not Implemented
	}

	/**
	 * Clears the register flag and count, saves and broadcasts NotConnected, then calls
	 * destroyConnection. That call may overwrite the state with NotAllowed when wifi-only blocks
	 * the current network.
	 */
	@Override
	public void onRegisterFailure(String strResponseText, int errorCode) {
		Log.e(TAG, "onRegisterFailure");
		boolAtemtingToRegister = false;
		establishConnectionAttempts = 0;
		
		LogText.appendLog(TAG + " Register Failed " + errorCode + " " + strResponseText);
		Log.d("Register Failure", "Register Failed " + strResponseText);

		PhoneState phoneState = GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, prefs);
		phoneState.setAppState(AppState.NotConnected);
		GsonWrapper.saveObjectToPrefs(phoneState, prefs);
		showAppStateMsg(AppState.NotConnected.toString());
		
		destroyConnection();
	}

	/**
	 * The only place in this class that sets Initialized to true. That makes establishConnection
	 * skip further registrations until destroyConnection or onPauseLogout clears it. It also
	 * broadcasts Connected and refreshes the icon and MainActivity.
	 */
	@Override
	public void onRegisterSuccess(String strResponseText, int statusCode) {
		Log.e(TAG, "onRegisterSuccess");
		boolAtemtingToRegister = false;
		establishConnectionAttempts = 0;
		System.out.println(TAG + " Registered Successfully " + strResponseText);
		Log.d("Register Success", "Registered Successfully " + strResponseText);
		LogText.appendLog(TAG + "Register Success" + " Registered Successfully " + strResponseText + " " + statusCode);

		PhoneState phoneState = GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, prefs);

		LogText.appendLog(TAG + "onRegisterSuccess: " + PhoneState.AppState.Connected.toString());
		Log.v("onRegisterSuccess", PhoneState.AppState.Connected.toString());

		phoneState.setAppState(PhoneState.AppState.Connected);
		phoneState.setInitialized(true);
		GsonWrapper.saveObjectToPrefs(phoneState, prefs);
		showAppStateMsg(AppState.Connected.toString());
		
		 if(KeepAliveService.isReady()) { 
			KeepAliveService.instance().refreshNetworkIcon();
	        }
        
	        if (MainActivity.isInstanciated()) {
	        	MainActivity.instance().onConnectivityChange();
	        	MainActivity.instance().closeDialog();
	        }
	}

	@Override
	public void onRemoteHold(long sessionId) {
		Log.e(TAG, "onRemoteHold");
		// Not Implemented
	}

	@Override
	public void onRemoteUnHold(long sessionId, String audioCodecNames, String videoCodecNames, boolean existsAudio, boolean existsVideo) {
		Log.e(TAG, "onRemoteUnHold");
		// Not Implemented

	}

	@Override
	public void onSendMessageFailure(long sessionId, long messageId, String reason, int code) {
		Log.e(TAG, "onSendMessageFailure");
		// Not Implemented
	}

	@Override
	public void onSendMessageSuccess(long sessionId, long messageId) {
		Log.e(TAG, "onSendMessageSuccess");
		// Not Implemented

	}

	@Override
	public void onSendOutOfDialogMessageFailure(long messageId, String fromDisplayName, String from, String toDisplayName, String to, String reason, int code) {
		Log.e(TAG, "onSendOutOfDialogMessageFailure");
		// Not Implemented

	}

	@Override
	public void onSendOutOfDialogMessageSuccess(long messageId, String fromDisplayName, String from, String toDisplayName, String to) {
		// Not Implemented

	}

	@Override
	public void onSendingRTPPacket(long sessionId, boolean isAudio, byte[] RTPPacket, int packetSize) {
		Log.e(TAG, "onSendingRTPPacket");
		// Not Implemented

	}

	@Override
	public void onSendingSignaling(long sessionId, String message) {
		Log.e(TAG, "onSendingSignaling");
		// Not Implemented

	}

	@Override
	public void onTransferRinging(long sessionId) {
		Log.e(TAG, "onTransferRinging");
		// Not Implemented

	}

	@Override
	public void onTransferTrying(long sessionId) {
		Log.e(TAG, "onTransferTrying");
		// Not Implemented
	}

	@Override
	public void onVideoRawCallback(long sessionId, int enum_videoCallbackMode, int width, int height, byte[] data, int dataLength) {
		Log.e(TAG, "onVideoRawCallback");
		// Not Implemented

	}

	@Override
	public void onWaitingFaxMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount, int newMessageCount, int oldMessageCount) {
		Log.e(TAG, "onWaitingFaxMessage");
		// Not Implemented

	}

	@Override
	public void onWaitingVoiceMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount, int newMessageCount, int oldMessageCount) {
		Log.e(TAG, "onWaitingVoiceMessage");
		// Not Implemented

	}

	/**
	 * Returns -1 when no call is ringing or the stored id is -1, 0 when the SDK answered, or the
	 * SDK's non-zero error. The ringing flag is cleared before answering, so a failed answer
	 * leaves Session reset and the state Idle rather than still ringing.
	 */
	public int answerCall() {
		Log.e(TAG, "answerCall");
		int iAnswer = -1;
		
			if(session.getRecvCallState()){
				session.setRecvCallState(false);
			if (session.getSessionId() != -1)
				iAnswer = sdk.answerCall(session.getSessionId(), false);

			PhoneState phoneState = GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, prefs);

			if (iAnswer == 0) {

				session.setSessionState(true);
				phoneState.setCallState(PhoneState.CallState.OnCall);
				InCallTimer.startTimer();

			} else {
				phoneState.setCallState(PhoneState.CallState.Idle);
				session.reset();

			}
			GsonWrapper.saveObjectToPrefs(phoneState, prefs);
		}
		return iAnswer;
	}

	/**
	 * Restores normal audio mode and stops the call timer, then rejects a ringing call with 486 or
	 * hangs up an active one. On the non-ringing path it also saves Idle.
	 */
	public void endCall(Context mContext) {
		
		
			AudioManager audioManager;
			audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setMode(AudioManager.MODE_NORMAL);
			
			Log.e(TAG, "endCall");
			
			InCallTimer.stopTimer();

			if (session.getRecvCallState()) {
				sdk.rejectCall(session.getSessionId(), 486);
				session.reset();
			} else {
				if (session.getSessionState()) {

					sdk.hangUp(session.getSessionId());
					session.reset();

				}
				PhoneState phoneState = GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, prefs);
				phoneState.setCallState(PhoneState.CallState.Idle);
				GsonWrapper.saveObjectToPrefs(phoneState, prefs);
				KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
				// When the device is in keyguard-restricted input mode, the call ended on the lock
				// screen, so the app logs out and finishes MainActivity.
				if (myKM.inKeyguardRestrictedInputMode()) {
				    
					onPauseLogout();
					MainActivity.instance().finish();
				}
		

		}

	}

	/**
	 * Mutes by passing true only in the second flag of muteSession; unMuteCall passes all four as
	 * false. Both use the stored session id.
	 */
	public void muteCall() {
		Log.e(TAG, "muteCall");
		session.setMuteState(true);
		sdk.muteSession(session.getSessionId(), false, true, false, false);
	}

	public void unMuteCall() {
		Log.e(TAG, "unMuteCall");
		session.setMuteState(false);
		sdk.muteSession(session.getSessionId(), false, false, false, false);
	}

	/**
	 * Both speaker methods raise the voice-call stream to its maximum and set MODE_IN_CALL; they
	 * differ only in the speakerphone flag.
	 */
	public void setSpeakerPhoneON(Context mContext) {
		 
		Log.e(TAG, "setSpeakerPhoneON");
		session.setSpeakerState(true);
		AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL,am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),0);
		am.setMode(AudioManager.MODE_IN_CALL);
		am.setSpeakerphoneOn(true);
		
	}

	public void setSpeakerPhoneOFF(Context mContext) {
		Log.e(TAG, "setSpeakerPhoneOFF");
		
		session.setSpeakerState(false);
		
		AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL,am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),0);
		am.setMode(AudioManager.MODE_IN_CALL);
		am.setSpeakerphoneOn(false);
		
	}

	/**
	 * Returns 1 when a call was placed and 0 otherwise. Dialing needs a non-empty number, no
	 * ringing or active call, and a configured codec. A session id above 0 from sdk.call counts as
	 * success, and the id is stored with the session flag set. An empty string, for example,
	 * returns 0 without calling the SDK.
	 */
	public int callNumber(String num) {

		Log.e(TAG, "callNumber");
		
		if (num != null && num.length() > 0 && !session.getSessionState() && !session.getRecvCallState() && !sdk.isAudioCodecEmpty()) {
			
			long sessionId = sdk.call(num, true, false);

			if (sessionId > 0) {

				session.setSessionId(sessionId);
				session.setSessionState(true);
				return 1;
			}
		}

		return 0;
	}
	
	/**
	 * Reads the static flag that only activityResumed and activityPaused change.
	 */
	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}
	
	/**
	 * Runs only when the saved user has a non-empty token. It stops the three job services and
	 * tears down the SIP stack, then saves NotConnected and not initialized while keeping the user
	 * logged in, both in PhoneState and in the saved user. A later establishConnection can
	 * therefore register again without a new login. It also saves isReceiverEnabled as false.
	 */
	public void onPauseLogout() {
		Log.e(TAG, "onPauseLogout");
		VoipUserInfo user = GsonWrapper.retrieveObjectFromPrefs(VoipUserInfo.class, prefs);
		if (user.token != null && !user.token.isEmpty()) {
			PhoneState currentState = GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, prefs);
			System.out.println("onPause Logout");

			stopService(new Intent(SipManager.this, PaymentJobService.class));
			stopService(new Intent(SipManager.this, SipJobReceiver.class));
			stopService(new Intent(SipManager.this, SipJobService.class));
	
			destroyConnection();
			boolAtemtingToRegister = false;
			establishConnectionAttempts = 0;
			currentState.setAppState(PhoneState.AppState.NotConnected);
			currentState.setLoggedIn(true);
			currentState.setInitialized(false);
			GsonWrapper.saveObjectToPrefs(currentState, prefs);
	
			// set user back to logged in
			user.voip.oneBill.isLoggedIn = true;
			Log.v(TAG,"!!!!!!!!!!!!!!Stop Service Login !token.isEmpty !!!!!!!!!!!!!!!!");
			prefs.edit().putBoolean("isReceiverEnabled", false).commit();
			
			GsonWrapper.saveObjectToPrefs(user, prefs);
			

			if(KeepAliveService.isReady()) { 
				KeepAliveService.instance().refreshNetworkIcon();
		        }
		}
	}
	/**
	 * Sends the state name as a broadcast with action AppState_ACTION; callers pass enum names
	 * from toString, such as Connecting or NotConnected.
	 */
	public void showAppStateMsg(String appstate) {

		Intent i=new Intent(AppState_ACTION);
		// state name for the receivers
		i.putExtra("state_name", appstate);
		sendBroadcast(i);

      
	}
}
