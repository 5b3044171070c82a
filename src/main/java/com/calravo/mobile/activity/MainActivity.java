/*
 * Runs the app's main screen: a slide-out drawer menu, a custom action-bar strip and one content
 * area that always holds the current page fragment under the tag "CURRENT_FRAGMENT". onCreate
 * loads the persisted PhoneState, VoipUserInfo and SettingsInfo from shared preferences, wraps the
 * window in a drawer, builds the action bar and drawer list, then picks the first page from the
 * launching intent and starts the background services. Web-service callbacks for balances and
 * top-ups, and connectivity changes, come back into public methods here; each looks up the tagged
 * fragment and forwards the update only if it is the matching type. Between onResume and onPause a
 * broadcast receiver shows short status popups, each removed by its own two-second timer.
 */
package com.calravo.mobile.activity;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableUtils;
import com.calravo.mobile.KeepAliveService;
import com.calravo.mobile.NetworkConnReceiver;
import com.calravo.mobile.PaymentJobService;
import com.calravo.mobile.SipJobService;
import com.calravo.mobile.activity.compatibility.Version;
import com.calravo.mobile.activity.fragments.ContactsListFragment;
import com.calravo.mobile.activity.fragments.FAQSupportFragment;
import com.calravo.mobile.activity.fragments.FavouritesFragment;
import com.calravo.mobile.activity.fragments.InAppPurchasingFragment;
import com.calravo.mobile.activity.fragments.InCallDialerFragment;
import com.calravo.mobile.activity.fragments.KeypadFragment;
import com.calravo.mobile.activity.fragments.RecentFragment;
import com.calravo.mobile.activity.fragments.VoicemailFragment;
import com.calravo.mobile.activity.fragments.balance.BalanceSectionFragment;
import com.calravo.mobile.activity.fragments.balance.BalanceSubviewFragment;
import com.calravo.mobile.activity.fragments.settings.AudioSettings;
import com.calravo.mobile.activity.fragments.settings.CallQualityFragment;
import com.calravo.mobile.activity.fragments.settings.DataNetworkFragment;
import com.calravo.mobile.activity.fragments.settings.DefaultNumberFragment;
import com.calravo.mobile.activity.fragments.settings.NetworkSettings;
import com.calravo.mobile.activity.fragments.settings.RecentCallsFragment;
import com.calravo.mobile.activity.fragments.settings.SettingsFragment;
import com.calravo.mobile.activity.helper.BalanceTransInfo;
import com.calravo.mobile.activity.helper.ORMLiteHelper;
import com.calravo.mobile.activity.helper.RecentCallsInfo;
import com.calravo.mobile.activity.helper.SettingsInfo;
import com.calravo.mobile.activity.helper.SettingsInfo.CustomerType;
import com.calravo.mobile.activity.helper.TopupPurchase;
import com.calravo.mobile.activity.helper.VoipUserInfo;
import com.calravo.mobile.activity.inappbilling.IabHelper;
import com.calravo.mobile.activity.login.LoginActivity;
import com.calravo.mobile.activity.util.GsonWrapper;
import com.calravo.mobile.activity.util.LogText;
import com.calravo.mobile.activity.util.OnScreenTouch;
import com.calravo.mobile.activity.util.PhoneState;
import com.calravo.mobile.activity.util.PhoneState.CallDirection;
import com.calravo.mobile.activity.util.PhoneState.CallState;
import com.calravo.mobile.activity.util.SearchContacts;
import com.calravo.mobile.activity.util.Utils;
import com.calravo.mobile.activity.webservice.WebService;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Many views, preferences and counters are public static fields, so static helpers and other
 * classes can use them without an instance; instance() returns the activity that last ran
 * onCreate.
 */
@SuppressLint("NewApi")
public class MainActivity extends AppCompatActivity {

	/**
	 * Assigned only in onCreate; isInstanciated reports whether that has happened yet.
	 */
	private static MainActivity instance;

	public static final boolean isInstanciated() {
		return instance != null;
	}

	/**
	 * Throws a RuntimeException rather than returning null, so callers that run before onCreate
	 * fail at once instead of later.
	 */
	public static final MainActivity instance() {
		if (instance == null) {
			throw new RuntimeException("MainActivity not instantiated yet");
		}
		return instance;
	}
	/**
	 * The action bar and the window_* views are filled in by initActionBar; until then they are
	 * null and the static show/hide helpers below would throw.
	 */
	public static ActionBar actionBar;
	public static TextView window_title;
	public static SlideAdapter slideAdapter;
	/**
	 * Labels of the drawer rows, possibly filtered by customer type; SlideAdapter and selectItem
	 * both read rows from this same list by position.
	 */
	private List<String> mPageNames;
	public DrawerLayout mDrawerLayout;
	RelativeLayout mDrawerLinear;
	private SettingsInfo settingsInfo;
	private ActionBarDrawerToggle mDrawerToggle;
	public static SharedPreferences prefs;
	SipManager sipManager;
	public ORMLiteHelper ormHelper;
	public static int screenWidth;
	/**
	 * Row index the drawer highlights; SlideAdapter.getView compares each row position against it,
	 * so it must be an index into the current mPageNames.
	 */
	public static int lastSelectedPos = 0;
	private PhoneState phoneState;
	public static ImageButton window_balance_refresh;
	public static ImageButton window_menu_voicemail;
	public static ImageButton window_menu_recent;
	public static ImageView window_back;
	public static ImageView window_menu;
	/**
	 * Title of the page being shown; each page switch in this class sets it to one of the
	 * page-title strings.
	 */
	public static String currentPage = "";
	/**
	 * Set to true by canDialNumber, after which canDialNumber refuses further dials; this class
	 * only ever sets it to true.
	 */
	public static boolean isDailing = false;
	private NetworkConnReceiver networkReceiver;
	private List<BalanceTransInfo> transactions;
	/**
	 * Label of the last recent-calls filter picked in the popup menu; updated by menuItemSelected
	 * for every choice.
	 */
	public static String recentTitle = "ALL RECENT CALLS";

	/**
	 * Action codes for showDialogWithAction; the code decides which buttons the dialog gets. A
	 * code with no branch there, such as DIALOG_ACTION_LOG_SEND, gets a title and message only.
	 */
	public static int DIALOG_NULL_ACTION = 10000;
	public static int DIALOG_ACTION_NO_LOG_DESC_DIALOG = 10001;
	public static int DIALOG_ACTION_LOG_OUT = 10002;
	public static int DIALOG_ACTION_DELETE_CALL_LOG = 10003;
	public static int DIALOG_ACTION_LOG_SEND = 10004;
	public static int DIALOG_ACTION_LOG_SEND_FAILED = 10005;
	private final String TAG = "MainActivity";

	private VoipUserInfo voipInfo;
	/**
	 * Fragment chosen by selectItem; the delayed runnable there reads this field when it fires,
	 * not when it was posted.
	 */
	private Fragment newContent;
	/**
	 * Number handed to the keypad page: selectItem sets it to "VOICEMAIL" and onNewIntent to a
	 * notification's caller id before showing KeypadFragment.
	 */
	public String phoneNum;
	AlertDialog alertDialog;

	/**
	 * In-app billing helper; onActivityResult hands results to it whenever it is non-null.
	 */
	public static IabHelper mHelper;
	int returnCode = 0;

	/**
	 * Setup order matters: preferences and stored objects first, then the drawer wrapper, the
	 * action bar and the drawer list, then the first page, the network receiver and the services.
	 */
	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.app_name);

		// When the device is locked, the window is allowed to show over the lock screen and turn
		// the screen on. setFlags changes only bits in the mask: FLAG_FULLSCREEN is in the mask
		// but not in the value, so it is cleared rather than set.
		KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		if (myKM.inKeyguardRestrictedInputMode()) {

			// show over the lock screen and turn the screen on
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.activity_main);
		// instance is set only after setContentView, so instance() never hands out an activity
		// without its layout.
		instance = this;

		prefs = getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);

		// The Application object must be the SipManager subclass; otherwise this cast throws
		// ClassCastException.
		sipManager = (SipManager) getApplication();
		// All three objects are deserialized from the same preferences; only SettingsInfo gets a
		// default when absent. initActionBar reads voipInfo.isPostPaid without a null check, so a
		// stored VoipUserInfo must exist before this activity starts.
		phoneState = GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, prefs);
		voipInfo = GsonWrapper.retrieveObjectFromPrefs(VoipUserInfo.class, prefs);
		settingsInfo = GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, prefs);

		if (settingsInfo == null) {
			settingsInfo = new SettingsInfo();
			GsonWrapper.saveObjectToPrefs(settingsInfo, prefs);
		}
		ormHelper = sipManager.getDatabaseHelper();
		// Width is read back from preferences with 0 as the default; it is not measured here.
		screenWidth = prefs.getInt("screenWidth", 0);

		// A placeholder dialog, so closeDialog and showDialogWithAction always find a non-null
		// alertDialog.
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setCancelable(false);

		// moveDrawerToTop must run first because initDrawer finds drawer_layout and the list
		// inside the inflated drawer; initActionBar must run before initDrawer because it stores
		// the customer type that initDrawer uses to filter the pages.
		moveDrawerToTop();
		initActionBar();
		initDrawer();

		currentPage = getString(R.string.keypadPageTitle);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// A page is chosen only on a fresh start (savedInstanceState null); on re-creation the
		// fragment manager restores the previous page. From a notification, actionid "3" opens
		// Recent, "4" opens Voicemail and any other value opens the keypad; with fromNotification
		// but no actionid no page is switched.
		if (extras != null && savedInstanceState == null) {
			if (extras.containsKey("fromNotification") && extras.getBoolean("fromNotification")) {
				if (extras.containsKey("actionid")) {
					if (extras.getString("actionid").equals("3")) {
						currentPage = getString(R.string.recentPageTitle);
						switchContent(new RecentFragment());
					} else if (extras.getString("actionid").equals("4")) {
						currentPage = getString(R.string.voicePageTitle);
						switchContent(new VoicemailFragment());
					} else {
						currentPage = getString(R.string.keypadPageTitle);
						switchContent(new KeypadFragment());
					}
				}

			} else if (intent != null && intent.hasExtra("incomingCall") && intent.getBooleanExtra("incomingCall", false)) {

				Bundle bundle = new Bundle();
				bundle.putParcelable("recentRecord", intent.getParcelableExtra("recentRecord"));

				Fragment newContent = new InCallDialerFragment();
				newContent.setArguments(bundle);
				switchContentWithBottomTopAnimation(newContent);

			}

		} else if (savedInstanceState == null) {

			currentPage = getString(R.string.keypadPageTitle);
			switchContent(new KeypadFragment());

		}

		// Registered here and unregistered in onDestroy; the two must stay paired across the
		// activity's whole lifetime.
		networkReceiver = new NetworkConnReceiver();
		IntentFilter networkFilter = new IntentFilter();
		networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkReceiver, networkFilter);

		// SipJobService is always started, KeepAliveService only when it does not report itself
		// ready.
		startService(new Intent(this, SipJobService.class));
		if (!KeepAliveService.isReady())
			startService(new Intent(this, KeepAliveService.class));
		// Raises the three action-bar buttons above their siblings in the custom title view.
		bringViewToFront(window_balance_refresh);
		bringViewToFront(window_menu_voicemail);
		bringViewToFront(window_menu_recent);

	}

	/**
	 * Syncs the drawer toggle's indicator after state restore so it matches whether the drawer is
	 * open.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}

	/**
	 * The decor view's first child holds the whole action bar and content tree; it is moved into
	 * the drawer's frmContentFrame and the drawer is added to the decor, so the drawer slides over
	 * the action bar too. The drawer panel is padded by the status-bar height so its list starts
	 * below the status bar. Inflating with the container but attachToRoot false only supplies
	 * layout params.
	 */
	private void moveDrawerToTop() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		ViewGroup container = getWindow().getDecorView().findViewById(android.R.id.content);
		DrawerLayout drawer = (DrawerLayout) inflater.inflate(R.layout.psip_slide_drawer, container, false);

		ViewGroup decor = (ViewGroup) getWindow().getDecorView();

		View child = decor.getChildAt(0);
		decor.removeView(child);
		FrameLayout contentFrame = drawer.findViewById(R.id.frmContentFrame);
		contentFrame.addView(child, 0);
		drawer.findViewById(R.id.DrawerLinear).setPadding(0, getStatusBarHeight(), 0, 0);
		decor.addView(drawer);
	}

	/**
	 * Looks up the platform dimension "status_bar_height" by name; getIdentifier returns 0 when it
	 * does not exist, in which case the height is 0.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Replaces the stock title with the custom psip_window_title view, wires its buttons, and
	 * finally sets the customer type from the stored user info.
	 */
	private void initActionBar() {

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setIcon(null);

		LayoutInflater inflater = getLayoutInflater();
		ViewGroup container = getWindow().getDecorView().findViewById(android.R.id.content);
		View windowView = inflater.inflate(R.layout.psip_window_title, container, false);
		OnScreenTouch.setupUI(windowView, this);
		window_title = windowView.findViewById(R.id.txtWindowTitle);
		window_menu = windowView.findViewById(R.id.imgWindowMenu);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// setMargins takes pixels, so the menu icon gets a fixed 10 px left margin whatever the
		// screen density.
		lp.setMargins(10, 0, 0, 0);
		window_menu.setLayoutParams(lp);
		window_back = windowView.findViewById(R.id.imgWindowBack);
		window_menu_recent = windowView.findViewById(R.id.imbWindowRecentMenu);
		window_balance_refresh = windowView.findViewById(R.id.imbWindowBalanceRefresh);

		window_menu_voicemail = windowView.findViewById(R.id.imbWindowVoicemail);

		actionBar.setCustomView(windowView);
		actionBar.setElevation(0);

		// The custom view's parent must be a Toolbar, as it is under AppCompat; zero content
		// insets together with MATCH_PARENT width let the title strip span the full bar.
		Toolbar parent = (Toolbar) windowView.getParent();
		View v = getSupportActionBar().getCustomView();
		ViewGroup.LayoutParams lparams = v.getLayoutParams();
		lparams.width = ViewGroup.LayoutParams.MATCH_PARENT; // this is
																// -1 as
																// constant
		v.setLayoutParams(lparams);
		parent.setContentInsetsAbsolute(0, 0);

		// Refresh depends on the current page: on the balance section it refetches all balances;
		// on a balance subview it refetches that balance and its transactions, if the fragment has
		// one; on other pages only the state message is shown.
		window_balance_refresh.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				sipManager.showAppStateMsg("refresh");
				if (getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT") instanceof BalanceSectionFragment) {
					callBalanceAllApi();
				} else if (getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT") instanceof BalanceSubviewFragment) {
					BalanceSubviewFragment frag = (BalanceSubviewFragment) getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
					BalanceTransInfo balance = frag.getBalanceTransInfo();
					if (balance != null) {
						callBalanceByIdApi(balance);
						callBalanceTranasactionsByIdApi(balance);
					}
				}
			}
		});

		// Both header buttons stop taking clicks before the voicemail page is chosen;
		// enableTouchEvents, called in switchContentWithBottomTopAnimation, turns them back on.
		// selectItem(4) opens whichever label sits at row 4 of mPageNames.
		window_menu_voicemail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				disableTouchEvents();
				selectItem(4);
			}
		});

		// The drawer is not toggled when the session reports both getRecvCallState() and
		// getSessionState() as true. Otherwise the highlighted row is set from the current
		// fragment and the drawer is opened or closed.
		window_menu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// A local copy of the same application object, shadowing the field.
				SipManager sipManager = (SipManager) getApplication();

				if (sipManager.session.getRecvCallState() && sipManager.session.getSessionState())
					return;
				else {
					Fragment fragAgain = getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
					if (fragAgain instanceof KeypadFragment) {
						lastSelectedPos = 0;
					} else if (fragAgain instanceof RecentFragment) {
						lastSelectedPos = 1;
					} else if (fragAgain instanceof ContactsListFragment) {
						lastSelectedPos = 2;
					} else if (fragAgain instanceof FavouritesFragment) {
						lastSelectedPos = 3;
					} else if (fragAgain instanceof BalanceSectionFragment) {
						lastSelectedPos = 5;
					} else if (fragAgain instanceof InAppPurchasingFragment) {
						lastSelectedPos = 6;
					} else if (fragAgain instanceof SettingsFragment) {
						// Settings and FAQ positions come from indexOf in the possibly filtered
						// mPageNames, while the other pages use fixed numbers; indexOf returns -1
						// for a missing label, which leaves no row highlighted.
						lastSelectedPos = mPageNames.indexOf(getString(R.string.menuSettings));
					} else if (fragAgain instanceof FAQSupportFragment) {
						lastSelectedPos = mPageNames.indexOf(getString(R.string.menuFAQ));
					}
					// Only redraws the list, so each row re-reads lastSelectedPos.
					slideAdapter.setSelectedIndex();
					if (mDrawerLayout.isDrawerOpen(mDrawerLinear)) {
						mDrawerLayout.closeDrawer(mDrawerLinear);
					} else {
						mDrawerLayout.openDrawer(mDrawerLinear);
					}
				}
			}
		});

		window_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				backBtnPressed();
			}
		});

		window_menu_recent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				initiatePopupWindow();
			}
		});

		// The customer type comes from the stored VoipUserInfo and is saved at once; prepaid users
		// also start fetching all balances straight away.
		if (voipInfo.isPostPaid) {
			settingsInfo.setCustomerType(CustomerType.Postpaid);
		} else {
			settingsInfo.setCustomerType(CustomerType.Prepaid);
			callBalanceAllApi();
		}
		GsonWrapper.saveObjectToPrefs(settingsInfo, prefs);
	}

	/**
	 * Builds the drawer rows from the pages_names array and attaches the adapter and click
	 * listener.
	 */
	private void initDrawer() {
		mPageNames = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.pages_names)));

		// For postpaid users the Balance and In-App Purchase labels are removed, so every later
		// label moves up one place for each removed label before it.
		if (settingsInfo.getCustomerType() == CustomerType.Postpaid) {
			// Matches are collected first and removed afterwards, so the list is not changed while
			// the loop walks it.
			List<String> removeStrings = new ArrayList<String>();
			for (int i = 0; i < mPageNames.size(); i++) {
				if (mPageNames.get(i).equals(getString(R.string.menuBalance)) || mPageNames.get(i).equals(getString(R.string.menuInAppPurchase))) {
					removeStrings.add(mPageNames.get(i));
				}
			}
			mPageNames.removeAll(removeStrings);
		}

		mDrawerLinear = findViewById(R.id.DrawerLinear);
		mDrawerLayout = findViewById(R.id.drawer_layout);
		mDrawerList = findViewById(R.id.lstLeftDrawer);
		mDrawerLayout.setDrawerListener(createDrawerToggle());
		mDrawerLayout.setDrawerShadow(R.drawable.shadow, GravityCompat.START);
		// set up the drawer's list view with items and click
		// listener
		slideAdapter = new SlideAdapter(this, android.R.layout.simple_list_item_1, mPageNames);

		mDrawerList.setAdapter(slideAdapter);

		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

	}

	private ListView mDrawerList;

	/**
	 * The toggle is kept in mDrawerToggle so onPostCreate can sync it. onDrawerStateChanged is
	 * overridden with an empty body and does not call super.
	 */
	private DrawerLayout.DrawerListener createDrawerToggle() {
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {

			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}

			@Override
			public void onDrawerStateChanged(int newState) {

			}
		};
		return mDrawerToggle;
	}

	/**
	 * Billing results go to mHelper first; only results it does not handle reach super. When
	 * mHelper is null the result is only logged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (mHelper != null) {
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				// not handled by the billing helper, so pass it on
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
			}
		}
	}

	/**
	 * selectItem sets lastSelectedPos from the label, then this listener overwrites it with the
	 * raw row index, except that row 4 highlights row 0.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectItem(position);
			if (position == 4) {
				lastSelectedPos = 0;
			} else
				lastSelectedPos = position;
			slideAdapter.setSelectedIndex();
		}
	}

	/**
	 * Resolves the tapped label and chooses the fragment and page title. The SMS row shows an info
	 * dialog and leaves newContent null, so the drawer closes with no page change. Logout shows a
	 * confirm dialog and returns before the drawer closes. A label matched by no branch only
	 * closes the drawer.
	 */
	private void selectItem(int position) {
		newContent = null;
		lastSelectedPos = position;
		// update selected item and title, then close the drawer
		if (mPageNames.get(position).equals(getString(R.string.menuKeypad))) {
			newContent = new KeypadFragment();
			currentPage = getString(R.string.keypadPageTitle);
			lastSelectedPos = 0;
		} else if (mPageNames.get(position).equals(getString(R.string.menuRecent))) {
			newContent = new RecentFragment();
			currentPage = getString(R.string.recentPageTitle);
			lastSelectedPos = 1;
		} else if (mPageNames.get(position).equals(getString(R.string.menuSMS))) {
			showDialogWithAction(DIALOG_NULL_ACTION, getString(R.string.messageCSTitle), getString(R.string.messageCSDesc));
		} else if (mPageNames.get(position).equals(getString(R.string.menuContacts))) {
			newContent = new ContactsListFragment();
			currentPage = getString(R.string.contactPageTitle);
			lastSelectedPos = 2;
		} else if (mPageNames.get(position).equals(getString(R.string.menuFavourites))) {
			newContent = new FavouritesFragment();
			currentPage = getString(R.string.favouritePageTitle);
			lastSelectedPos = 3;
		} else if (mPageNames.get(position).equals(getString(R.string.menuVoicemail))) {
			phoneNum = "VOICEMAIL";
			newContent = new KeypadFragment();
			currentPage = getString(R.string.keypadPageTitle);
			lastSelectedPos = 0;
		} else if (mPageNames.get(position).equals(getString(R.string.menuBalance))) {
			newContent = new BalanceSectionFragment();
			currentPage = getString(R.string.balancePageTitle);
			lastSelectedPos = 5;
		} else if (mPageNames.get(position).equals(getString(R.string.menuInAppPurchase))) {
			newContent = new InAppPurchasingFragment();
			currentPage = getString(R.string.inappPurchasePageTitle);
			lastSelectedPos = 6;
		} else if (mPageNames.get(position).equals(getString(R.string.menuSettings))) {
			newContent = new SettingsFragment();
			currentPage = getString(R.string.settingsPageTitle);
			lastSelectedPos = 7;
		} else if (mPageNames.get(position).equals(getString(R.string.menuFAQ))) {
			newContent = new FAQSupportFragment();
			currentPage = getString(R.string.faqPageTitle);
			lastSelectedPos = 8;
		} else if (mPageNames.get(position).equals(getString(R.string.menuLogout))) {

			newContent = null;
			showDialogWithAction(DIALOG_ACTION_LOG_OUT, getString(R.string.logout), getString(R.string.logout_msg));
			lastSelectedPos = 0;
			return;
		}

		// The fragment swap waits 300 ms after the drawer starts closing, and the null check skips
		// the swap when no page was chosen.
		mDrawerList.setItemChecked(position, true);
		mDrawerLayout.closeDrawer(mDrawerLinear);
		mDrawerLayout.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (newContent != null) {
					switchContent(newContent);
				}
			}
		}, 300);

	}

	/**
	 * Does nothing without a non-empty token. In order it reloads PhoneState, stops the payment
	 * and SIP services, tears down the connection and session, marks the phone state logged out
	 * and uninitialized, posts the logout request, stops KeepAliveService, disables that
	 * component, and finally blanks and saves the token.
	 */
	private void slideLogout() {
		if (sipManager != null && voipInfo.token != null && !voipInfo.token.isEmpty()) {

			phoneState = GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, prefs);

			System.out.println("Slide Logout");
			stopService(new Intent(this, PaymentJobService.class));
			stopService(new Intent(this, SipJobService.class));
			sipManager.destroyConnection();

			sipManager.session.reset();
			phoneState.setLoggedIn(false);
			phoneState.setInitialized(false);

			GsonWrapper.saveObjectToPrefs(phoneState, prefs);
			voipInfo.voip.oneBill.isLoggedIn = false;

			// The token is copied before voipInfo.token is blanked at the end of this method, so
			// the request built on the new thread still carries it.
			final String token = voipInfo.token;
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					// The logout request is built and executed from the new thread with the
					// customer id and the device id as text.
					new WebService.postLogoutInfo(MainActivity.this, token).execute(voipInfo.customerid, String.valueOf(voipInfo.userdeviceid));
				}
			});

			t.start();

			Log.v(TAG, "!!!!!!!!!!!!!!Stop Service Login !token.isEmpty !!!!!!!!!!!!!!!!");
			stopService(new Intent(this, KeepAliveService.class));
			// The flag is committed synchronously and read straight back, so enableReciever
			// receives false and disables the KeepAliveService component.
			prefs.edit().putBoolean("isReceiverEnabled", false).commit();
			enableReciever(prefs.getBoolean("isReceiverEnabled", false));
			voipInfo.token = "";
			GsonWrapper.saveObjectToPrefs(voipInfo, prefs);

		}
	}

	/**
	 * Stops the application's transition timer that onStop starts, then after one second starts
	 * the SIP and payment services, and KeepAliveService only if it is not ready.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		SipManager myApp = (SipManager) getApplication();
		myApp.stopActivityTransitionTimer();

		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				startService(new Intent(MainActivity.this, SipJobService.class));
				startService(new Intent(MainActivity.this, PaymentJobService.class));
				if (!KeepAliveService.isReady()) {
					startService(new Intent(MainActivity.this, KeepAliveService.class));
				}
			}
		}, 1000);

	}

	/**
	 * Starts the application's transition timer; onStart stops it again when the activity returns.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		SipManager myApp = (SipManager) getApplication();
		myApp.startActivityTransitionTimer();
	}

	/**
	 * Re-reads the database helper, marks the activity resumed, registers toastReceiver and
	 * redraws the recent-calls badge. Two counters in preferences are reset with commit, which
	 * writes synchronously.
	 */
	@Override
	public void onResume() {
		super.onResume();
		ormHelper = sipManager.getDatabaseHelper();
		SipManager.activityResumed();
		IntentFilter toastFilter = new IntentFilter();
		toastFilter.addAction(SipManager.AppState_ACTION);
		// Registered here and unregistered in onPause; they must stay paired, since unregistering
		// a receiver that is not registered throws IllegalArgumentException.
		registerReceiver(toastReceiver, toastFilter);
		updateRecentCallsCounter();
		prefs.edit().putInt("countOfTime", 0).commit();
		prefs.edit().putBoolean("shouldSelfDestroyServiceIfCallNotReceived", false).commit();
	}

	/**
	 * Pending popup timers are cancelled, so their onFinish will not dismiss anything; every popup
	 * is therefore dismissed here, and the lists are nulled for toastReceiver to recreate.
	 */
	@Override
	protected void onPause() {
		SipManager.activityPaused();
		super.onPause();
		unregisterReceiver(toastReceiver);
		if (all_count_down_timers != null) {
			for (int count = 0; count < all_count_down_timers.size(); count++) {
				all_count_down_timers.get(count).cancel();
			}
			all_count_down_timers = null;
		}
		if (all_pop_windows != null) {
			for (int count = 0; count < all_pop_windows.size(); count++) {
				all_pop_windows.get(count).dismiss();
			}
			all_pop_windows = null;
		}

	}

	/**
	 * Releases the ORMLite helper and unregisters the network receiver registered in onCreate.
	 * instance() here returns the most recently created MainActivity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (ormHelper != null) {
			OpenHelperManager.releaseHelper();
			ormHelper = null;
		}

		Utils.stopProximitySensorForActivity(instance());
		unregisterReceiver(networkReceiver);

	}

	/**
	 * Handles intents delivered to the running activity. An incoming-call intent is handled first
	 * and returns. Notification mapping differs from onCreate: "3" opens the keypad, copying
	 * calleridNumber into phoneNum when present, "4" opens Voicemail and any other actionid opens
	 * Recent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null && intent.hasExtra("incomingCall") && intent.getBooleanExtra("incomingCall", false)) {

			Bundle bundle = new Bundle();
			bundle.putParcelable("recentRecord", intent.getParcelableExtra("recentRecord"));

			Fragment newContent = new InCallDialerFragment();
			newContent.setArguments(bundle);

			switchContentWithBottomTopAnimation(newContent);
			return;
		}
		Bundle extras = intent.getExtras();

		if (extras != null) {
			if (extras.containsKey("fromNotification") && extras.getBoolean("fromNotification")) {

				if (extras.containsKey("actionid")) {
					if (extras.getString("actionid").equals("3")) {
						currentPage = getString(R.string.keypadPageTitle);
						// Without calleridNumber, phoneNum keeps its previous value.
						if (extras.getString("calleridNumber") != null) {
							phoneNum = extras.getString("calleridNumber");
						}
						switchContent(new KeypadFragment());
					} else if (extras.getString("actionid").equals("4")) {
						currentPage = getString(R.string.voicePageTitle);
						switchContent(new VoicemailFragment());
					} else {
						currentPage = getString(R.string.recentPageTitle);
						switchContent(new RecentFragment());
					}
				}

			} else if (intent != null && intent.hasExtra("incomingCall") && intent.getBooleanExtra("incomingCall", false)) {

				Bundle bundle = new Bundle();
				bundle.putParcelable("recentRecord", intent.getParcelableExtra("recentRecord"));

				Fragment newContent = new InCallDialerFragment();
				newContent.setArguments(bundle);
				switchContentWithBottomTopAnimation(newContent);

			}

		}
	}

	/**
	 * Parallel lists: the popup and timer at the same index belong together, and the oldest pair
	 * is always at index 0.
	 */
	ArrayList<CountDownTimer> all_count_down_timers;
	ArrayList<PopupWindow> all_pop_windows;

	/**
	 * For each app-state broadcast, shows a non-focusable popup with a state label and colour,
	 * then starts a 2-second timer whose onFinish removes the oldest popup and timer. Every timer
	 * has the same length and starts in order, so the oldest is the one due. An unknown state_name
	 * shows the layout's default text.
	 */
	private BroadcastReceiver toastReceiver = new BroadcastReceiver() {
		@SuppressLint({ "NewApi", "InflateParams" })
		@Override
		public void onReceive(Context context, Intent intent) {

			if (all_pop_windows == null) {
				all_pop_windows = new ArrayList<PopupWindow>();

			}
			if (all_count_down_timers == null) {
				all_count_down_timers = new ArrayList<CountDownTimer>();

			}
			if (intent.getAction().equalsIgnoreCase(SipManager.AppState_ACTION)) {

				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = layoutInflater.inflate(R.layout.texttoastmsg, null);
				TextView tv = layout.findViewById(R.id.toast_msg);

				final PopupWindow pwindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
				pwindow.setAnimationStyle(R.style.popUpWindowAnimationStatusMsg);

				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				final Display display = wm.getDefaultDisplay();
				int height;
				// Display.getSize exists from API 13 (HONEYCOMB_MR2); older devices use getHeight.
				if (Version.sdkAboveOrEqual(Build.VERSION_CODES.HONEYCOMB_MR2)) {

					Point size = new Point();
					display.getSize(size);
					height = size.y;

				} else {
					height = display.getHeight(); // deprecated

				}

				// The action bar height is read from the theme attribute in pixels; 0 if it is not
				// set.
				final int[] actionBarSizeAttr = new int[] { android.R.attr.actionBarSize };

				TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(actionBarSizeAttr);
				int mActionBarSize = (int) styledAttributes.getDimension(0, 0);

				styledAttributes.recycle();

				String state_name = intent.getExtras().getString("state_name");

				if (state_name.equalsIgnoreCase(PhoneState.AppState.Connected.toString())) {
					tv.setText("Connected");
					tv.setBackgroundResource(R.drawable.toast_green);
				} else if (state_name.equalsIgnoreCase(PhoneState.AppState.Connecting.toString())) {
					tv.setText("Connecting");
					tv.setBackgroundResource(R.drawable.toast_blue);
				} else if (state_name.equalsIgnoreCase(PhoneState.AppState.NotAllowed.toString())) {
					tv.setText("Not Allowed");
					tv.setBackgroundResource(R.drawable.toast_red);
				} else if (state_name.equalsIgnoreCase(PhoneState.AppState.NotConnected.toString())) {
					tv.setText("Not Connected");
					tv.setBackgroundResource(R.drawable.toast_red);
				} else if (state_name.equalsIgnoreCase("dialing")) {
					tv.setText("Dialing");
					tv.setBackgroundResource(R.drawable.toast_green);
				} else if (state_name.equalsIgnoreCase("refresh")) {
					tv.setText("Refreshing");
					tv.setBackgroundResource(R.drawable.toast_green);
				}

				all_pop_windows.add(pwindow);
				// With Gravity.CENTER the y offset is measured from the screen centre. Example:
				// height 1920 and action bar 168 give 336 - 960 = -624, so the popup's centre sits
				// 960 - 624 = 336 px from the top, twice the action bar height.
				pwindow.showAtLocation(layout, Gravity.CENTER, 0, mActionBarSize * 2 - height / 2);

				all_count_down_timers.add(new CountDownTimer(2000, 1000) {
					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {

						// The check covers lists that onPause has already nulled or emptied.
						if (all_pop_windows != null && all_pop_windows.size() > 0) {
							all_pop_windows.get(0).dismiss();
							all_pop_windows.remove(0);
							all_count_down_timers.remove(0);
						}
					}

				}.start());

			}
		}
	};

	/**
	 * Stops clicks on the menu and voicemail header buttons; enableTouchEvents reverses it.
	 */
	public void disableTouchEvents() {

		window_menu.setClickable(false);
		window_menu_voicemail.setClickable(false);
	}

	public void enableTouchEvents() {

		window_menu.setClickable(true);
		window_menu_voicemail.setClickable(true);
	}

	/**
	 * Every switch helper replaces main_content and tags the new page "CURRENT_FRAGMENT", the tag
	 * the rest of the class looks up. Each adds a back-stack entry and uses
	 * commitAllowingStateLoss, so it can run from delayed runnables and callbacks after
	 * onSaveInstanceState without an IllegalStateException.
	 */
	public void switchContent(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment, "CURRENT_FRAGMENT").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).addToBackStack(null)
				.commitAllowingStateLoss();
	}

	public void switchContentWithLeftAnimation(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_right, 0).replace(R.id.main_content, fragment, "CURRENT_FRAGMENT").addToBackStack(null)
				.commitAllowingStateLoss();
	}

	public void switchContentWithRightOutAnimation(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().setCustomAnimations(0, R.anim.exit_to_right).replace(R.id.main_content, fragment, "CURRENT_FRAGMENT").addToBackStack(null)
				.commitAllowingStateLoss();
	}

	/**
	 * Also re-enables the header buttons that the voicemail shortcut disabled.
	 */
	public void switchContentWithBottomTopAnimation(Fragment fragment) {
		enableTouchEvents();
		getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.bottom_up, R.anim.fadeout).replace(R.id.main_content, fragment, "CURRENT_FRAGMENT").addToBackStack(null)
				.commitAllowingStateLoss();
	}

	/**
	 * Only an exit animation is set: the old page slides down and the new one appears with none.
	 */
	public void switchContentWithTopBottomAnimation(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().setCustomAnimations(0, R.anim.bottom_down).replace(R.id.main_content, fragment, "CURRENT_FRAGMENT").addToBackStack(null)
				.commitAllowingStateLoss();
	}

	/**
	 * Drawer row adapter. Icons are chosen by label rather than position, so filtered lists keep
	 * the right icons; the Recent row shows a counter badge and the Balance row shows a formatted
	 * balance.
	 */
	public class SlideAdapter extends ArrayAdapter<String> {

		Context context;
		private TypedArray pagesIcon;
		int selectedColor;
		int UnSelectedColor;
		/**
		 * Shown on the Balance row until a balance has been formatted from transactions.
		 */
		private String balance = "Fetching";

		public SlideAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
			selectedColor = getResources().getColor(R.color.transparentGrey);

			UnSelectedColor = getResources().getColor(R.color.White);
			// Icon order is fixed: indices 0 to 10 match the label chain in getView, whatever
			// mPageNames holds.
			pagesIcon = getResources().obtainTypedArray(R.array.pages_icons);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getView(position, convertView, parent);
		}

		/**
		 * Only triggers a redraw; the highlight comes from lastSelectedPos.
		 */
		public void setSelectedIndex() {
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only
			// once per new row.
			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.psip_slide_list, parent, false);
				holder = new ViewHolder();
				holder.itemIcon = row.findViewById(R.id.imgItemIcon);
				holder.itemText = row.findViewById(R.id.txtItemName);
				holder.txtItemDesc = row.findViewById(R.id.txtItemDesc);
				holder.itemCount = row.findViewById(R.id.txtItemCount);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}

			holder.itemText.setText((mPageNames.get(position)));

			// A label matched by no branch keeps whatever icon the recycled row had.
			if (mPageNames.get(position).equals(getString(R.string.menuKeypad))) {
				holder.itemIcon.setImageResource(pagesIcon.getResourceId(0, -1));
			} else if (mPageNames.get(position).equals(getString(R.string.menuRecent))) {
				holder.itemIcon.setImageResource(pagesIcon.getResourceId(1, -1));
			} else if (mPageNames.get(position).equals(getString(R.string.menuSMS))) {
				holder.itemIcon.setImageResource(pagesIcon.getResourceId(2, -1));
			} else if (mPageNames.get(position).equals(getString(R.string.menuContacts))) {
				holder.itemIcon.setImageResource(pagesIcon.getResourceId(3, -1));
			} else if (mPageNames.get(position).equals(getString(R.string.menuFavourites))) {
				holder.itemIcon.setImageResource(pagesIcon.getResourceId(4, -1));
			} else if (mPageNames.get(position).equals(getString(R.string.menuVoicemail))) {
				holder.itemIcon.setImageResource(pagesIcon.getResourceId(5, -1));
			} else if (mPageNames.get(position).equals(getString(R.string.menuBalance))) {
				holder.itemIcon.setImageResource(pagesIcon.getResourceId(6, -1));
			} else if (mPageNames.get(position).equals(getString(R.string.menuInAppPurchase))) {
				holder.itemIcon.setImageResource(pagesIcon.getResourceId(7, -1));
			} else if (mPageNames.get(position).equals(getString(R.string.menuSettings))) {
				holder.itemIcon.setImageResource(pagesIcon.getResourceId(8, -1));
			} else if (mPageNames.get(position).equals(getString(R.string.menuFAQ))) {
				holder.itemIcon.setImageResource(pagesIcon.getResourceId(9, -1));
			} else if (mPageNames.get(position).equals(getString(R.string.menuLogout))) {
				holder.itemIcon.setImageResource(pagesIcon.getResourceId(10, -1));
			}

			if (mPageNames.get(position).equals(getString(R.string.menuRecent))) {

				// The badge shows "recentCallsCounter" from preferences when it is above zero and
				// is hidden otherwise; other rows always hide it.
				if (prefs.getInt("recentCallsCounter", 0) > 0) {
					holder.itemCount.setText(String.valueOf(prefs.getInt("recentCallsCounter", 0)));
					holder.itemCount.setVisibility(View.VISIBLE);
				} else if (prefs.getInt("recentCallsCounter", 0) <= 0) {
					holder.itemCount.setVisibility(View.GONE);
				}

			} else {
				holder.itemCount.setVisibility(View.GONE);
			}

			if (mPageNames.get(position).equals(getString(R.string.menuSMS))) {
				row.setBackgroundResource(R.drawable.slide_menu_disabled);
			} else if (mPageNames.get(position).equals(getString(R.string.menuBalance))) {

				// Every transaction with an empty expiryDate is formatted in the default locale's
				// currency, and the last one wins. The negative prefix becomes "-" plus the symbol
				// with no suffix, so in a US locale -5 shows as "-$5.00".
				if (transactions != null) {
					for (int countTransaction = 0; countTransaction < transactions.size(); countTransaction++) {
						if (transactions.get(countTransaction).expiryDate.isEmpty()) {

							DecimalFormat formatter = (DecimalFormat) NumberFormat.getCurrencyInstance();
							String symbol = formatter.getCurrency().getSymbol();
							formatter.setNegativePrefix("-" + symbol);
							formatter.setNegativeSuffix("");
							balance = formatter.format(transactions.get(countTransaction).amount);
						}
					}
				}

				// The description is made visible only when the balance text is non-empty.
				if (balance != "" && balance.length() > 0) {
					holder.txtItemDesc.setVisibility(View.VISIBLE);
					holder.txtItemDesc.setText(balance);
				}

			}

			// The highlight colour goes only to the row equal to lastSelectedPos; all other rows
			// get the unselected colour.
			if (position == lastSelectedPos) {
				row.setBackgroundColor(selectedColor);
			} else {
				row.setBackgroundColor(UnSelectedColor);
			}

			return row;
		}

		private class ViewHolder {
			ImageView itemIcon;
			TextView itemText;
			TextView txtItemDesc;
			TextView itemCount;
		}
	}

	/**
	 * Back goes to backBtnPressed. The volume keys always adjust the voice-call stream and show
	 * the volume UI, in a call or not. Other keys return false so the system handles them.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				backBtnPressed();
				break;

			case KeyEvent.KEYCODE_VOLUME_UP:
				audio.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				break;

			case KeyEvent.KEYCODE_VOLUME_DOWN:

				audio.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);

				break;

			default:
				result = false;
				break;
		}

		return result;
	}

	/**
	 * Routes through the same logic as the back key and the header back arrow.
	 */
	@Override
	public void onBackPressed() {
		backBtnPressed();

	}

	/**
	 * An open drawer is closed first. Otherwise: on the keypad the activity finishes, during a
	 * call back is ignored, top-level pages go to the keypad, settings subpages go back to
	 * Settings, a balance subview goes back to the balance section, and anything else pops the
	 * back stack. Only that last branch pops; the others push a new page.
	 */
	private void backBtnPressed() {
		if (!mDrawerLayout.isDrawerOpen(mDrawerLinear)) {

			Fragment frag = getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
			if (frag instanceof KeypadFragment) {
				finish();
			} else if (frag instanceof InCallDialerFragment) {
				// back is ignored during a call
			} else if (frag instanceof KeypadFragment || frag instanceof RecentFragment || frag instanceof ContactsListFragment || frag instanceof FavouritesFragment
					|| frag instanceof SettingsFragment || frag instanceof BalanceSectionFragment || frag instanceof InAppPurchasingFragment || frag instanceof FAQSupportFragment) {
				switchContent(new KeypadFragment());
			} else if (frag instanceof RecentCallsFragment || frag instanceof DefaultNumberFragment || frag instanceof DataNetworkFragment || frag instanceof CallQualityFragment
					|| frag instanceof AudioSettings || frag instanceof NetworkSettings) {
				switchContentWithRightOutAnimation(new SettingsFragment());
			} else if (frag instanceof BalanceSubviewFragment) {
				switchContentWithRightOutAnimation(new BalanceSectionFragment());
			} else {
				getSupportFragmentManager().popBackStack();
			}
		} else {
			mDrawerLayout.closeDrawer(mDrawerLinear);
		}

	}

	/**
	 * Places a call only when the stored call state is Idle; otherwise nothing happens. A
	 * recent-call row is written first, and a database error is only printed, so the call still
	 * proceeds.
	 */
	public void outgoingCall(String phoneNum) {
		phoneState = GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, prefs);
		if (phoneState.getCallState() == CallState.Idle) {

			// "*98" becomes "VOICEMAIL" before the recent row and URI are built; the parameter
			// shadows the phoneNum field.
			if (phoneNum.equals("*98")) {
				phoneNum = "VOICEMAIL";
			}

			ArrayList<String> recentRecord = SearchContacts.searchContacts(this, phoneNum, "Recent", "Outgoing", "FREE");
			System.out.println(recentRecord.toString());
			// SearchContacts must return at least seven strings, passed in order to the
			// RecentCallsInfo constructor.
			RecentCallsInfo recent = new RecentCallsInfo(recentRecord.get(0), recentRecord.get(1), recentRecord.get(2), recentRecord.get(3), recentRecord.get(4), recentRecord.get(5), recentRecord.get(6));
			try {
				Dao<RecentCallsInfo, Integer> dao = ormHelper.getRecentDataDao();
				dao.create(recent);

			} catch (SQLException e) {
				e.printStackTrace();
			}

			// Every "+" is removed and the host is the first domain server of the first user.
			// Example: "+15551234567" becomes "sip:15551234567@" followed by that server.
			String validUri = String.format("sip:%s@%s", phoneNum.replaceAll("\\+", ""), voipInfo.voip.users[0].domains[0].server);
			// The call state is saved as an outgoing invite before the in-call page opens, so code
			// that reads PhoneState from preferences sees the call already started.
			phoneState.setCallState(CallState.CallInvite);
			phoneState.setCallDirectionState(CallDirection.Outgoing);

			GsonWrapper.saveObjectToPrefs(phoneState, prefs);
			Bundle bundle = new Bundle();

			Fragment newContent = new InCallDialerFragment();
			bundle.putString("validUri", validUri);

			bundle.putParcelable("recentRecord", recent);
			newContent.setArguments(bundle);
			switchContentWithBottomTopAnimation(newContent);

		}

	}

	/**
	 * The recent-calls filter popup; initiatePopupWindow shows it or, when it is already showing,
	 * dismisses it.
	 */
	private PopupWindow pwindo;

	/**
	 * Choices 0 to 3 query recent calls in descending id order, unfiltered or by call type
	 * Incoming, Outgoing or Missed, hand the raw cursor to RecentFragment and retitle the window.
	 * Choice 4 asks before clearing the log, choice 5 only closes. recentTitle is set for every
	 * choice, even after an SQLException, so recent_menu_text needs at least pos + 1 items.
	 */
	private AdapterView.OnItemClickListener menuItemSelected = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

			try {

				if (pos == 0) {
					Dao<RecentCallsInfo, Integer> dao = ormHelper.getRecentDataDao();
					QueryBuilder<RecentCallsInfo, Integer> qb = dao.queryBuilder();
					qb.orderBy(RecentCallsInfo.RECENT_COLUMN_ID, false);
					CloseableIterator<RecentCallsInfo> iterator = dao.iterator(qb.prepare());
					AndroidDatabaseResults results = (AndroidDatabaseResults) iterator.getRawResults();
					Cursor c = results.getRawCursor();
					RecentFragment.updateText(MainActivity.this, c);
					pwindo.dismiss();
					window_title.setText(getResources().getStringArray(R.array.recent_menu_text)[pos]);

				} else if (pos == 1) {
					Dao<RecentCallsInfo, Integer> dao = ormHelper.getRecentDataDao();
					QueryBuilder<RecentCallsInfo, Integer> qb = dao.queryBuilder();
					qb.orderBy(RecentCallsInfo.RECENT_COLUMN_ID, false);
					Where<RecentCallsInfo, Integer> where = qb.where();
					where.eq(RecentCallsInfo.RECENT_COLUMN_CALL_TYPE, "Incoming");
					CloseableIterator<RecentCallsInfo> iterator = dao.iterator(qb.prepare());
					AndroidDatabaseResults results = (AndroidDatabaseResults) iterator.getRawResults();
					Cursor c = results.getRawCursor();
					RecentFragment.updateText(MainActivity.this, c);
					pwindo.dismiss();
					window_title.setText(getResources().getStringArray(R.array.recent_menu_text)[pos]);

				} else if (pos == 2) {
					Dao<RecentCallsInfo, Integer> dao = ormHelper.getRecentDataDao();
					QueryBuilder<RecentCallsInfo, Integer> qb = dao.queryBuilder();
					qb.orderBy(RecentCallsInfo.RECENT_COLUMN_ID, false);
					Where<RecentCallsInfo, Integer> where = qb.where();
					where.eq(RecentCallsInfo.RECENT_COLUMN_CALL_TYPE, "Outgoing");
					CloseableIterator<RecentCallsInfo> iterator = dao.iterator(qb.prepare());
					AndroidDatabaseResults results = (AndroidDatabaseResults) iterator.getRawResults();
					Cursor c = results.getRawCursor();
					RecentFragment.updateText(MainActivity.this, c);
					pwindo.dismiss();
					window_title.setText(getResources().getStringArray(R.array.recent_menu_text)[pos]);

				} else if (pos == 3) {
					Dao<RecentCallsInfo, Integer> dao = ormHelper.getRecentDataDao();
					QueryBuilder<RecentCallsInfo, Integer> qb = dao.queryBuilder();
					qb.orderBy(RecentCallsInfo.RECENT_COLUMN_ID, false);
					Where<RecentCallsInfo, Integer> where = qb.where();
					where.eq(RecentCallsInfo.RECENT_COLUMN_CALL_TYPE, "Missed");
					CloseableIterator<RecentCallsInfo> iterator = dao.iterator(qb.prepare());
					AndroidDatabaseResults results = (AndroidDatabaseResults) iterator.getRawResults();
					Cursor c = results.getRawCursor();
					RecentFragment.updateText(MainActivity.this, c);
					pwindo.dismiss();
					window_title.setText(getResources().getStringArray(R.array.recent_menu_text)[pos]);

				} else if (pos == 4) {
					showDialogWithAction(DIALOG_ACTION_DELETE_CALL_LOG, getString(R.string.appnameTitle), getString(R.string.recentCallsRemoveAllDesc));
					pwindo.dismiss();

				} else if (pos == 5) {
					pwindo.dismiss();
				}

			} catch (SQLException e) {
				e.printStackTrace();
			}
			recentTitle = getResources().getStringArray(R.array.recent_menu_text)[pos];

		}
	};

	/**
	 * Adds a fake_view overlay to the root view, then shows the menu popup at the bottom; the
	 * dismiss listener removes that overlay again. Focusable with outside touch enabled, so a tap
	 * outside dismisses it. Any exception is printed and no popup is shown.
	 */
	private void initiatePopupWindow() {

		// We need to get the instance of the LayoutInflater

		if (pwindo != null && pwindo.isShowing()) {
			pwindo.dismiss();
		} else {

			try {

				LayoutInflater inflater = getLayoutInflater();
				final ViewGroup vg = ((ViewGroup) getWindow().getDecorView().getRootView());
				final View view = inflater.inflate(R.layout.fake_view, null);
				vg.addView(view);
				View layout = inflater.inflate(R.layout.psip_recentdrop_menu, null);
				ListView recentCalls = layout.findViewById(R.id.lstRecentMenu);

				recentCalls.setAdapter(new RecentMenuAdapter(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.recent_menu_text)));

				recentCalls.setOnItemClickListener(menuItemSelected);
				pwindo = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);

				pwindo.setOutsideTouchable(true);
				pwindo.setFocusable(true);
				pwindo.setAnimationStyle(R.style.popUpWindowAnimationActionSheet);
				pwindo.showAtLocation(layout, Gravity.BOTTOM, 0, 0);

				pwindo.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						vg.removeView(view);
					}
				});

			} catch (Exception e) {

				e.printStackTrace();
			}

		}
	}

	/**
	 * Each row is inflated anew with no recycling, and its text comes from recent_menu_text by
	 * position rather than from the adapter's items.
	 */
	public class RecentMenuAdapter extends ArrayAdapter<String> {

		public RecentMenuAdapter(Context context, int textViewResourceId, String[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		public View getCustomView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			ViewHolder holder = new ViewHolder();
			View row = inflater.inflate(R.layout.psip_recent_menu_list, parent, false);
			holder.recentText = row.findViewById(R.id.txtRecentMenu);
			holder.recentText.setText(getResources().getStringArray(R.array.recent_menu_text)[position]);
			return row;
		}

		private class ViewHolder {
			TextView recentText;
		}
	}

	/**
	 * One-shot guard: the first call sets isDailing and returns sipManager.dialNumber(); later
	 * calls return false without asking, even when the first dial returned false.
	 */
	public boolean canDialNumber() {
		if (isDailing) {
			return false;
		}

		isDailing = true;
		if (sipManager == null)
			sipManager = (SipManager) getApplication();
		return sipManager.dialNumber();

	}

	/**
	 * Finds the first user's DID whose didid equals activeDid, the last match winning, and feeds
	 * its digits one by one into a US as-you-type formatter; the text after the last digit is the
	 * formatted number. Example: 2125551234 gives "(212) 555-1234". Returns "" when there are no
	 * DIDs or none match.
	 */
	public String returnUserDID() {
		String userDID = "";
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		AsYouTypeFormatter formatter = phoneUtil.getAsYouTypeFormatter("US");
		VoipUserInfo.Voip.User.DID[] userDIDs = voipInfo.voip.users[0].dids;
		char[] callerCharArray = null;
		if (userDIDs != null) {

			for (int index = 0; index < userDIDs.length; index++) {

				if (userDIDs[index].didid == voipInfo.voip.users[0].activeDid) {
					callerCharArray = String.valueOf(userDIDs[index].did).toCharArray();
				}
			}
			if (callerCharArray != null) {

				for (char num : callerCharArray) {
					userDID = formatter.inputDigit(num);
				}

				return userDID;
			}

		}

		return "";
	}

	/**
	 * Same DID match as returnUserDID, but returns the city; "" when there are no DIDs or none
	 * match.
	 */
	public String returnUserDIDCity() {
		String cityString = null;
		VoipUserInfo.Voip.User.DID[] userDIDs = voipInfo.voip.users[0].dids;

		if (userDIDs != null) {

			for (int index = 0; index < userDIDs.length; index++) {

				if (userDIDs[index].didid == voipInfo.voip.users[0].activeDid) {
					cityString = String.valueOf(userDIDs[index].city).toString();
				}
			}
			if (cityString != null) {
				return cityString;
			}

		}

		return "";
	}

	/**
	 * Refetches all balances only when the "isBalancesUpdated" flag is set and the user is
	 * prepaid; getTopBalanceResponse sets that flag just before calling this.
	 */
	public void checkBalanceAll() {
		if (prefs.getBoolean("isBalancesUpdated", false) && settingsInfo.getCustomerType() == CustomerType.Prepaid) {
			callBalanceAllApi();
		}
	}

	/**
	 * Fetches a balance's transactions only when they are not already marked updated and the user
	 * is prepaid.
	 */
	public void checkBalanceById(BalanceTransInfo transInfo) {

		if (!transInfo.isTransactionsUpdated && settingsInfo.getCustomerType() == CustomerType.Prepaid) {
			callBalanceTranasactionsByIdApi(transInfo);
		}

	}

	/**
	 * The refresh icon spins only when it is visible; the success and error callbacks below clear
	 * the animation.
	 */
	public void callBalanceAllApi() {
		if (window_balance_refresh.getVisibility() == View.VISIBLE) {
			window_balance_refresh.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_indefinitely));
		}
		new WebService.getBalancesAll(this, voipInfo.token).execute(voipInfo.customerid);
	}

	public void callBalanceByIdApi(BalanceTransInfo transInfo) {
		if (window_balance_refresh.getVisibility() == View.VISIBLE) {
			window_balance_refresh.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_indefinitely));
		}
		new WebService.getBalancesById(this, voipInfo.token).execute(transInfo);
	}

	public void callBalanceTranasactionsByIdApi(BalanceTransInfo transInfo) {

		if (window_balance_refresh.getVisibility() == View.VISIBLE) {
			window_balance_refresh.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_indefinitely));
		}

		new WebService.getBalancesTransactionsById(this, voipInfo.token).execute(transInfo);

	}

	/**
	 * Updates whichever balance-related page is current, stops the spinner, reloads the stored
	 * transaction list from preferences and redraws the drawer so the Balance row shows the new
	 * amount.
	 */
	public void balanceTransAllSuccess() {

		if (getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT") instanceof BalanceSectionFragment) {

			BalanceSectionFragment frag = (BalanceSectionFragment) getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
			frag.updateBalances();

		} else if (getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT") instanceof InAppPurchasingFragment) {

			InAppPurchasingFragment frag = (InAppPurchasingFragment) getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
			frag.updateUI();

		}

		window_balance_refresh.clearAnimation();
		transactions = ((List<BalanceTransInfo>) GsonWrapper.retrieveArrayObjectFromPrefs(BalanceTransInfo.class, new TypeToken<List<BalanceTransInfo>>() {
		}.getType(), prefs));
		slideAdapter.notifyDataSetChanged();
	}

	/**
	 * Two separate checks: the balance section refreshes its list, and a subview refreshes that
	 * balance's transactions.
	 */
	public void balanceByIdSuccess(BalanceTransInfo balance) {
		if (getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT") instanceof BalanceSectionFragment) {

			BalanceSectionFragment frag = (BalanceSectionFragment) getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
			frag.updateBalances();

		}
		if (getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT") instanceof BalanceSubviewFragment) {

			BalanceSubviewFragment frag = (BalanceSubviewFragment) getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
			frag.updateTransactionsById(balance);

		}
		window_balance_refresh.clearAnimation();

	}

	public void balanceTransByIdSuccess(BalanceTransInfo balance) {
		if (getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT") instanceof BalanceSubviewFragment) {

			BalanceSubviewFragment frag = (BalanceSubviewFragment) getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");

			frag.updateTransactionsById(balance);

		}

		window_balance_refresh.clearAnimation();

	}

	/**
	 * The error is only printed and the spinner stopped; nothing is shown to the user.
	 */
	public void balanceTransError(String error) {

		System.out.println("balanceTransError" + error);

		window_balance_refresh.clearAnimation();
	}

	/**
	 * Redrawing the drawer makes the Recent row re-read its badge counter from preferences.
	 */
	public void updateRecentCallsCounter() {

		if (slideAdapter != null) {
			slideAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Switches the KeepAliveService component on or off through PackageManager; DONT_KILL_APP
	 * keeps the app's process running through the change.
	 */
	private void enableReciever(boolean isEnabled) {
		int newState = isEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		ComponentName componentName = new ComponentName(this, KeepAliveService.class);
		PackageManager packageManager = getPackageManager();
		packageManager.setComponentEnabledSetting(componentName, newState, PackageManager.DONT_KILL_APP);
	}

	/**
	 * Sends the purchase's seven fields as JSON along with the customer id and token. If building
	 * the JSON throws, the error is only printed and nothing is sent.
	 */
	public void callTopUpApi(TopupPurchase purchaseItem) {

		System.out.println("callTopUpBalance readJSONFeed ");

		try {

			JSONObject holder = new JSONObject();
			holder.put("amount", purchaseItem.getAmount());
			holder.put("deviceid", purchaseItem.getDeviceid());
			holder.put("orderid", purchaseItem.getOrderid());
			holder.put("packageName", purchaseItem.getPackageName());
			holder.put("productid", purchaseItem.getProductId());
			holder.put("purchaseTime", purchaseItem.getPurchaseTime());
			holder.put("purchaseToken", purchaseItem.getPurchaseToken());

			new WebService.postTopupBalance(this, voipInfo.customerid, voipInfo.token, purchaseItem).execute(holder);
		} catch (Exception e) {
			System.out.println("callTopUpBalance readJSONFeed " + e.getLocalizedMessage());
		}

	}

	/**
	 * Success path: acts only when a referenceId came back. It drops the pending purchase from
	 * preferences, flags balances as stale so checkBalanceAll refetches them, updates the current
	 * page, hides the refresh icon outside the balance pages and restarts PaymentJobService. A
	 * null referenceId does nothing.
	 */
	public void getTopBalanceResponse(TopupPurchase purchaseItem, String referenceId) {

		if (referenceId != null) {

			System.out.println("Successful topup");
			GsonWrapper.removeObjectFromPrefs(purchaseItem, prefs);
			prefs.edit().putBoolean("isBalancesUpdated", true).commit();
			checkBalanceAll();

			if (getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT") instanceof InAppPurchasingFragment) {

				InAppPurchasingFragment frag = (InAppPurchasingFragment) getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
				frag.updateUI();

			} else if (getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT") instanceof BalanceSectionFragment) {

				BalanceSectionFragment frag = (BalanceSectionFragment) getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
				frag.updateBalances();
			}

			if (getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT") instanceof BalanceSectionFragment || getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT") instanceof BalanceSubviewFragment) {
				window_balance_refresh.clearAnimation();
			} else {
				window_balance_refresh.clearAnimation();
				window_balance_refresh.setVisibility(View.GONE);
			}

			startService(new Intent(this, PaymentJobService.class));

		}

	}

	/**
	 * Failure path: the spinner stops and the refresh icon is hidden outside the balance pages.
	 * Only returnCode -1 drops the stored purchase and shows the failure dialog; other codes keep
	 * it stored and just refresh the purchase page. PaymentJobService is restarted and the failure
	 * logged either way.
	 */
	public void getTopBalanceResponse(int returnCode, String errorMessage, TopupPurchase purchaseItem) {

		if (getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT") instanceof BalanceSectionFragment || getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT") instanceof BalanceSubviewFragment) {
			window_balance_refresh.clearAnimation();
		} else {
			window_balance_refresh.clearAnimation();
			window_balance_refresh.setVisibility(View.GONE);
		}
		if (returnCode == -1) {
			System.out.println("Invalid Receipt");
			GsonWrapper.removeObjectFromPrefs(purchaseItem, prefs);
			showDialogWithAction(MainActivity.DIALOG_NULL_ACTION, getString(R.string.unsuccesfull_transaction), getString(R.string.unsuccesfull_transaction_msg));
		} else if (getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT") instanceof InAppPurchasingFragment) {
			InAppPurchasingFragment frag = (InAppPurchasingFragment) getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
			frag.updateUI();

		}

		startService(new Intent(this, PaymentJobService.class));

		LogText.appendLog("UnSuccessful topup " + returnCode + " " + errorMessage);

	}

	/**
	 * Only the keypad and purchase pages react to connectivity changes; other pages are left
	 * alone.
	 */
	public void onConnectivityChange() {

		if (getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT") instanceof KeypadFragment) {

			KeypadFragment frag = (KeypadFragment) getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
			frag.updateConnectionStatus();

		} else if (getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT") instanceof InAppPurchasingFragment) {

			InAppPurchasingFragment frag = (InAppPurchasingFragment) getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
			frag.updateUI();

		}

	}

	/**
	 * Needs initActionBar to have run, as both static views are null before it.
	 */
	public static void showWindowBackButton() {
		window_back.setVisibility(View.VISIBLE);
		window_menu.setVisibility(View.GONE);
	}

	public static void showWindowMenuButton() {
		window_menu.setVisibility(View.VISIBLE);
		window_back.setVisibility(View.GONE);
	}

	/**
	 * Any dialog already showing is dismissed and a new, non-cancellable one is built with buttons
	 * chosen by actionID. OK on NO_LOG_DESC reconnects; yes on LOG_OUT logs out, opens
	 * LoginActivity and finishes; yes on DELETE_CALL_LOG empties the recent-calls table and
	 * refreshes the list; NULL and LOG_SEND_FAILED get a plain OK.
	 */
	public void showDialogWithAction(int actionID, String title, String message) {

		if (alertDialog != null && alertDialog.isShowing())
			alertDialog.dismiss();
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setCancelable(false);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		if (actionID == DIALOG_ACTION_NO_LOG_DESC_DIALOG) {
			alertDialog.setButton(android.content.DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					sipManager.establishConnection();

				}

			});
		} else if (actionID == DIALOG_ACTION_LOG_OUT) {

			alertDialog.setButton(android.content.DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					slideLogout();

					startActivity(new Intent(MainActivity.this, LoginActivity.class));
					finish();

				}

			});

			alertDialog.setButton(android.content.DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}

			});

		} else if (actionID == DIALOG_ACTION_DELETE_CALL_LOG) {
			alertDialog.setButton(android.content.DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						TableUtils.clearTable(ormHelper.getConnectionSource(), RecentCallsInfo.class);
						RecentFragment.refreshRecentCallList(MainActivity.this);
					} catch (SQLException e) {
						e.printStackTrace();
					}

				}

			});

			alertDialog.setButton(android.content.DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}

			});
		} else if (actionID == DIALOG_NULL_ACTION || actionID == DIALOG_ACTION_LOG_SEND_FAILED) {
			alertDialog.setButton(android.content.DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

				}

			});
		}

		alertDialog.show();

	}

	/**
	 * Builds a separate Resources with a forced locale. The stored user's language, when voipInfo
	 * exists, replaces the device default; only an exact "en" or "fr" matches, so "fr_CA" or a
	 * device default of "fr_FR" falls back to English.
	 */
	public Resources getLocale(Context context) {
		Resources defaultResources = null;

		String loc = Locale.getDefault().toString();
		Locale phoneLocale = new Locale(Locale.ENGLISH.toString());

		if (voipInfo != null) {
			loc = voipInfo.voip.users[0].language;
		}

		if (loc.equals(Locale.ENGLISH.toString())) {
			phoneLocale = Locale.ENGLISH;
		} else if (loc.equals(Locale.FRENCH.toString())) {
			phoneLocale = Locale.FRENCH;
		}

		// create a config based on the standard resources
		Resources standardResources = context.getResources();
		AssetManager assets = standardResources.getAssets();
		DisplayMetrics metrics = standardResources.getDisplayMetrics();
		// The configuration is copied from the context's resources before the locale changes, so
		// the context's own resources stay unchanged.
		Configuration config = new Configuration(standardResources.getConfiguration());
		config.locale = phoneLocale;
		defaultResources = new Resources(assets, metrics, config);

		return defaultResources;
	}

	/**
	 * Closes whichever dialog showDialogWithAction last built, if it is showing.
	 */
	public void closeDialog() {
		if (alertDialog != null && alertDialog.isShowing())
			alertDialog.dismiss();
	}

	/**
	 * Moves the view to the top of its parent's drawing order; the view must be non-null.
	 */
	public static void bringViewToFront(View view) {
		view.bringToFront();
	}

}
