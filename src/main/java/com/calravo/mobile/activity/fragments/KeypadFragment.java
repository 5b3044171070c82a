/*
 * A dialer keypad screen: key presses append characters to an input field, and a text watcher
 * strips the formatting, rewrites "+" for non-"+1" numbers, re-displays the number in US
 * as-you-type format and looks up a matching contact once ten or more characters are entered. The
 * stripped number is kept in mCallee, which the call button hands to MainActivity.outgoingCall;
 * with an empty field the same button instead recalls the latest outgoing number from the ORMLite
 * recent-calls table. A DID dialog lists the first user's DIDs with radio buttons, and picking one
 * writes activeDid and saves voipInfo to preferences. onResume dials any number MainActivity left
 * in phoneNum by clicking the call button, and updateConnectionStatus maps the stored PhoneState
 * to a colored icon and label.
 */
package com.calravo.mobile.activity.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.SipManager;
import com.calravo.mobile.activity.helper.RecentCallsInfo;
import com.calravo.mobile.activity.helper.VoipUserInfo;
import com.calravo.mobile.activity.util.GsonWrapper;
import com.calravo.mobile.activity.util.PhoneState;
import com.calravo.mobile.activity.util.SearchContacts;
import com.calravo.mobile.activity.util.WindowTitle;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;

public class KeypadFragment extends Fragment {

	private ImageButton btnOne;
	private ImageButton btnTwo;
	private ImageButton btnThree;
	private ImageButton btnFour;
	private ImageButton btnFive;
	private ImageButton btnSix;
	private ImageButton btnSeven;
	private ImageButton btnEight;
	private ImageButton btnNine;
	private ImageButton btnZero;
	private ImageButton btnPound;
	private ImageButton btnStar;
	private ImageButton btnDel;
	private Button btnPhone;
	/**
	 * The selected DID text; it is bound in onCreateView and refreshed in onResume.
	 */
	public TextView currentDIDView;
	private ImageButton btnSelectDID;
	private ImageView netQuality;
	private TextView networkQualText;
	/**
	 * Both are replaced on every text change and every DID formatting pass, so each number starts
	 * in a new formatter and digits from an earlier number never carry over.
	 */
	AsYouTypeFormatter formatter;
	PhoneNumberUtil phoneUtil;

	/**
	 * DIDs of the first user only; reassigned from voipInfo in onCreateView, showSelectDidDialog
	 * and the MyAdapter constructor.
	 */
	VoipUserInfo.Voip.User.DID[] userDIDs;

	private VoipUserInfo voipInfo;
	private EditText etcalle;
	/**
	 * The dialable form of the field, with whitespace, dashes and parentheses removed; written
	 * only by the text watcher and read by the call button.
	 */
	private String mCallee;
	private TextView contactInfo;
	/**
	 * Reentrancy guard: the watcher calls setText on its own field, which fires the watcher again,
	 * and the flag turns those nested calls into no-ops.
	 */
	private boolean isInAfterTextChanged = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View currentView = inflater.inflate(R.layout.psip_keypad, container,
				false);

		WindowTitle.setChildWindowTitle(getString(R.string.keypadPageTitle));
		MainActivity.window_menu_voicemail.setVisibility(View.VISIBLE);

		// Indexes users[0] directly, so the stored object must contain at least one user.
		voipInfo = GsonWrapper.retrieveObjectFromPrefs(VoipUserInfo.class,
				MainActivity.prefs);
		userDIDs = voipInfo.voip.users[0].dids;
		etcalle = currentView.findViewById(R.id.edtKeyInput);
		contactInfo = currentView.findViewById(R.id.txtContactInfo);
		
		etcalle.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!isInAfterTextChanged) {
					isInAfterTextChanged = true;
					// For example "(555) 123-4567" becomes "5551234567".
					mCallee = s.toString().replaceAll("[\\s\\-()]", "");
					
					// Non-"+1" numbers get the international dialing prefix instead of "+"
					if ((mCallee.length() >= 2) && (!Character.toString(mCallee.charAt(1)).equals("1")))
						mCallee = mCallee.replaceAll("[+]", "011");

					// After the "+" rewrite above, "+4420..." has '4' at index 1 and becomes
					// "0114420...", while "+1555..." keeps its "+". Every "+" in the string is
					// replaced, not only the first.
					phoneUtil = PhoneNumberUtil.getInstance();
					formatter = phoneUtil.getAsYouTypeFormatter("US");
					char callerCharArray[] = mCallee.toCharArray();
					// Each setText shows the formatter's output for the digits fed so far; the
					// nested watcher calls it triggers are skipped by the guard, so the field ends
					// up showing the formatted form of all digits while mCallee keeps the stripped
					// one.
					for (char number : callerCharArray) {
						etcalle.setText(formatter.inputDigit(number));
					}	
					
					// Contacts are searched only once at least ten characters are present and only
					// the first match is shown; shorter input clears the label, and the length
					// checks avoid resetting an already empty label.
					if (mCallee.length() >= 10) {
						ArrayList<String> contact = SearchContacts
								.searchContacts(getActivity(), mCallee,
										"GetInfo", "", "");
						if (!contact.isEmpty()) {
							contactInfo.setText(contact.get(0));
						} else {
							if (contactInfo.length() > 0) {
								contactInfo.setText(null);
							}
						}
					} else {
						if (contactInfo.length() > 0)
							contactInfo.setText(null);
					}
					
					// Cleared so the next user edit is processed again.
					isInAfterTextChanged = false;
				}
			}
		});
		btnDel = currentView.findViewById(R.id.imbKeyDel);
		btnSelectDID = currentView
				.findViewById(R.id.imbKeySelectDID);
		btnPhone = currentView.findViewById(R.id.btnKeyPhone);
		btnOne = currentView.findViewById(R.id.imbKeyOne);
		btnTwo = currentView.findViewById(R.id.imbKeyTwo);
		btnThree = currentView.findViewById(R.id.imbKeyThree);
		btnFour = currentView.findViewById(R.id.imbKeyFour);
		btnFive = currentView.findViewById(R.id.imbKeyFive);
		btnSix = currentView.findViewById(R.id.imbKeySix);
		btnSeven = currentView.findViewById(R.id.imbKeySeven);
		btnEight = currentView.findViewById(R.id.imbKeyEight);
		btnNine = currentView.findViewById(R.id.imbKeyNine);
		btnZero = currentView.findViewById(R.id.imbKeyZero);
		btnPound = currentView.findViewById(R.id.imbKeyPound);
		btnStar = currentView.findViewById(R.id.imbKeyStar);

		netQuality = currentView.findViewById(R.id.imgNetQual);
		// Clicked when buttons on the keypad are pressed
		btnDel.setOnClickListener(myButtonListener);
		btnSelectDID.setOnClickListener(myButtonListener);
		btnPhone.setOnClickListener(myButtonListener);
		btnOne.setOnClickListener(myButtonListener);
		btnTwo.setOnClickListener(myButtonListener);
		btnThree.setOnClickListener(myButtonListener);
		btnFour.setOnClickListener(myButtonListener);
		btnFive.setOnClickListener(myButtonListener);
		btnSix.setOnClickListener(myButtonListener);
		btnSeven.setOnClickListener(myButtonListener);
		btnEight.setOnClickListener(myButtonListener);
		btnNine.setOnClickListener(myButtonListener);
		btnZero.setOnClickListener(myButtonListener);
		btnPound.setOnClickListener(myButtonListener);
		btnStar.setOnClickListener(myButtonListener);

		currentDIDView = currentView.findViewById(R.id.txtDIDInUse);
		networkQualText = currentView.findViewById(R.id.txtNetQual);

		// A long press on zero puts "+" in an empty field only; returning true consumes the press
		// so the ordinary click does not also append "0".
		btnZero.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				if (etcalle.getText().toString().length() == 0)
					etcalle.setText(new StringBuilder().append(
							etcalle.getText().toString()).append("+"));
				return true;
			}
		});

		// Handler for long press of the delete button. Continue removing one
		// char till no characters remain
		btnDel.setOnTouchListener(new View.OnTouchListener() {
			// Non-null only while a press is in progress; it doubles as the marker that a repeat
			// is scheduled.
			public Handler mHandler;

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A second ACTION_DOWN while a repeat is pending is swallowed so only one
					// runnable chain runs.
					if (mHandler != null)
						return true;
					mHandler = new Handler();
					// Repeated deletion begins 200 ms after the press; returning false below
					// passes the touch on to the view, so the click listener still removes one
					// character when the button is released.
					mHandler.postDelayed(mAction, 200);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// An UP or CANCEL with no press in progress is swallowed.
					if (mHandler == null)
						return true;
					mHandler.removeCallbacks(mAction);
					mHandler = null;
					break;
				}
				return false;
			}

			Runnable mAction = new Runnable() {
				@Override
				public void run() {
					// Trimmed before cutting, so trailing whitespace never counts as the character
					// being deleted.
					String remove = etcalle.getText().toString();
					remove = remove.trim();
					if (remove.length() > 0) {
						etcalle.setText(remove.substring(0, remove.length() - 1));
						// Reschedules itself every 200 ms until the field is empty or the handler
						// is removed on ACTION_UP or ACTION_CANCEL.
						mHandler.postDelayed(this, 200);
					}
				}
			};
		});

		updateConnectionStatus();
		return currentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard so input comes from the on-screen keypad.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

	}

	// Clicked when buttons on the keypad are pressed
	private View.OnClickListener myButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imbKeyOne:
				etcalle.setText(new StringBuilder().append(
						etcalle.getText().toString()).append("1"));
				break;
			case R.id.imbKeyTwo:
				etcalle.setText(new StringBuilder().append(
						etcalle.getText().toString()).append("2"));
				break;
			case R.id.imbKeyThree:
				etcalle.setText(new StringBuilder().append(
						etcalle.getText().toString()).append("3"));
				break;
			case R.id.imbKeyFour:
				etcalle.setText(new StringBuilder().append(
						etcalle.getText().toString()).append("4"));
				break;
			case R.id.imbKeyFive:
				etcalle.setText(new StringBuilder().append(
						etcalle.getText().toString()).append("5"));
				break;
			case R.id.imbKeySix:
				etcalle.setText(new StringBuilder().append(
						etcalle.getText().toString()).append("6"));
				break;
			case R.id.imbKeySeven:
				etcalle.setText(new StringBuilder().append(
						etcalle.getText().toString()).append("7"));
				break;
			case R.id.imbKeyEight:
				etcalle.setText(new StringBuilder().append(
						etcalle.getText().toString()).append("8"));
				break;
			case R.id.imbKeyNine:
				etcalle.setText(new StringBuilder().append(
						etcalle.getText().toString()).append("9"));
				break;
			case R.id.imbKeyStar:
				// Star is accepted only as the first character of an empty field; otherwise the
				// press is ignored.
				if (etcalle.getText().toString().length() == 0) {
					etcalle.setText(new StringBuilder().append(
							etcalle.getText().toString()).append("*"));

				}
				break;
			case R.id.imbKeyZero:
				etcalle.setText(new StringBuilder().append(
						etcalle.getText().toString()).append("0"));
				break;
			case R.id.imbKeyPound:
				// Pound follows the same rule as star: accepted only in an empty field.
				if (etcalle.getText().toString().length() == 0) {
					etcalle.setText(new StringBuilder().append(
							etcalle.getText().toString()).append("#"));
				}
				break;
			case R.id.imbKeySelectDID:
				ArrayList<String> keypadNums = new ArrayList<String>();
				for (int i = 0; i < userDIDs.length; i++) {
					if (userDIDs[i].didid == voipInfo.voip.users[0].activeDid) {
						// Create a phone number object and format it a little
						// nicer
						phoneUtil = PhoneNumberUtil.getInstance();
						formatter = phoneUtil.getAsYouTypeFormatter("US");
						char didCharArray[] = userDIDs[i].did.toCharArray();
						String didFromFormat = "";
						for (char number : didCharArray) {
							didFromFormat = formatter.inputDigit(number);
						}
						keypadNums.add(didFromFormat);
					}
				}
				showSelectDidDialog();
				break;
			case R.id.btnKeyPhone:
				// The call button and the activity's touch events are disabled first; each
				// early-exit branch below turns both back on before leaving.
				btnPhone.setClickable(false);
				MainActivity.instance().disableTouchEvents();
				if (mCallee != null && mCallee.length() > 0) {
					btnPhone.setClickable(false);
					if (!MainActivity.isInstanciated()) {
						MainActivity.isDailing = false;
						btnPhone.setClickable(true);
						MainActivity.instance().enableTouchEvents();
						break;
					}
					if (!MainActivity.instance().canDialNumber()) {
						MainActivity.isDailing = false;
						btnPhone.setClickable(true);
						MainActivity.instance().enableTouchEvents();
						break;
					}
					((SipManager) getActivity().getApplication())
							.showAppStateMsg("dialing");
					// mCallee is the stripped form, so formatting characters never reach the
					// outgoing call.
					MainActivity.instance().outgoingCall(mCallee);
					if (etcalle.length() > 0) {
						// Clearing the field runs the watcher, which resets mCallee to an empty
						// string and clears the contact label.
						etcalle.setText("");
					}

					MainActivity.isDailing = false;
				} else {
					// An empty field makes the button a redial: it fills the field with the newest
					// outgoing number instead of calling.
					btnPhone.setClickable(true);
					MainActivity.instance().enableTouchEvents();
					MainActivity.isDailing = false;

					// Add Recent Phone number to Keypad
					Dao<RecentCallsInfo, Integer> recentListDAO = null;
					try {
						if (MainActivity.isInstanciated())
							recentListDAO = MainActivity.instance().ormHelper
									.getRecentDataDao();

						QueryBuilder<RecentCallsInfo, Integer> queryBuilder = recentListDAO
								.queryBuilder();
						// Rows are sorted by id descending and filtered to the "Outgoing" call
						// type, so the first row is the most recent outgoing call; only that row
						// is read.
						queryBuilder.orderBy(
								RecentCallsInfo.RECENT_COLUMN_ID, false);
						queryBuilder.where().eq(
								RecentCallsInfo.RECENT_COLUMN_CALL_TYPE,
								"Outgoing");
						PreparedQuery<RecentCallsInfo> preparedQuery = queryBuilder
								.prepare();

						CloseableIterator<RecentCallsInfo> iterator = recentListDAO
								.iterator(preparedQuery);
						// The raw Android cursor is taken from ORMLite's results so the number
						// column can be read by name.
						AndroidDatabaseResults results = (AndroidDatabaseResults) iterator
								.getRawResults();
						Cursor cursor = results.getRawCursor();
						if (cursor.moveToFirst()) {
							if (!cursor
									.getString(
											cursor.getColumnIndex(RecentCallsInfo.RECENT_COLUMN_NUMBER))
									.isEmpty()) {
								// Setting the text runs the watcher, which fills mCallee, so a
								// second press on the call button dials this number.
								etcalle.setText(cursor
										.getString(cursor
												.getColumnIndex(RecentCallsInfo.RECENT_COLUMN_NUMBER)));
							}

						}
						// Closes the iterator and its cursor once the single row has been read.
						iterator.closeQuietly();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				break;
			case R.id.imbKeyDel:
				// Removes the last displayed character, including formatting such as ")" or "-";
				// the watcher then strips and reformats what is left, so "(555) 12" loses the "2"
				// and mCallee becomes "5551".
				String removeStrLast = etcalle.getText().toString();
				removeStrLast = removeStrLast.trim();
				if (removeStrLast.length() > 0) {
					etcalle.setText(removeStrLast.substring(0,
							removeStrLast.length() - 1));
				}
				break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		if (MainActivity.isInstanciated()) {
			// phoneNum is a one-shot handoff: it is cleared before the simulated click so a later
			// resume does not dial it again, and sound effects are turned off so the programmatic
			// click is silent.
			if (MainActivity.instance().phoneNum != null) {
				etcalle.setText(MainActivity.instance().phoneNum);
				MainActivity.instance().phoneNum = null;
				btnPhone.setSoundEffectsEnabled(false);
				btnPhone.performClick();
				btnPhone.setSoundEffectsEnabled(true);
			}
			// The DID label is refreshed on every resume so a DID chosen in the dialog shows up
			// once this fragment is resumed.
			currentDIDView.setText(MainActivity.instance().returnUserDID());
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void updateConnectionStatus() {
		// Returns early until onCreateView has bound both views; the update is posted to the UI
		// thread, so callers on other threads may use it.
		if (this.netQuality == null || this.networkQualText == null) {
			return;
		}

		MainActivity.instance().runOnUiThread(new Runnable() {
			public void run() {
				// The state is re-read from preferences on each call; the four handled states each
				// set a circle color and label, and any other state leaves both views unchanged.
				PhoneState pInfo = GsonWrapper.retrieveObjectFromPrefs(
						PhoneState.class, MainActivity.prefs);

				if (pInfo.getAppState() == PhoneState.AppState.Connected) {
					netQuality.setImageDrawable(MainActivity.instance()
							.getResources()
							.getDrawable(R.drawable.greencircle));

					networkQualText.setText(MainActivity
							.instance()
							.getResources()
							.getString(
									R.string.notifyConnected)
							+ " ");
				} else if (pInfo.getAppState() == PhoneState.AppState.Connecting) {
					netQuality.setImageDrawable(MainActivity.instance()
							.getResources().getDrawable(R.drawable.bluecircle));
					networkQualText.setText(MainActivity
							.instance()
							.getResources()
							.getString(
									R.string.notifyConnecting)
							+ " ");
				} else if (pInfo.getAppState() == PhoneState.AppState.NotAllowed) {
					netQuality.setImageDrawable(MainActivity.instance()
							.getResources()
							.getDrawable(R.drawable.yellowcircle));
					networkQualText
							.setText(MainActivity
									.instance()
									.getResources()
									.getString(
											R.string.notifyNotAllowedTitle)
									+ " ");
				} else if (pInfo.getAppState() == PhoneState.AppState.NotConnected) {
					netQuality.setImageDrawable(MainActivity.instance()
							.getResources().getDrawable(R.drawable.redcircle));
					networkQualText
							.setText(MainActivity
									.instance()
									.getResources()
									.getString(
											R.string.notifyNotConnected)
									+ " ");
				}
			}
		});
	}

	/**
	 * Lists all the user's DIDs, in the order of the DID array.
	 */
	void showSelectDidDialog() {
		// Only sSettingNums reaches the adapter; userDIDs is refreshed from voipInfo so the list
		// reflects the latest saved DIDs.
		ArrayList<String> sSettingNums = new ArrayList<String>();
		ArrayList<String> sSettingLoc = new ArrayList<String>();
		userDIDs = voipInfo.voip.users[0].dids;
		for (int i = 0; i < userDIDs.length; i++) {
			sSettingNums.add(userDIDs[i].did);
			sSettingLoc.add(userDIDs[i].city
					.toUpperCase(Locale.getDefault()));
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.keypadDIDDialogTitle));
		ListAdapter myAdapter = new MyAdapter(getActivity(),
				R.id.rdoDNViewItem, sSettingNums);
		// No dialog item listener is set: choices are handled by each row's own click and radio
		// listeners, and the dialog stays open until Close is pressed.
		builder.setAdapter(myAdapter, null);
		builder.setNegativeButton(getString(R.string.close),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	/**
	 * Builds its own number and city lists from the user's DIDs; the list passed in only supplies
	 * ArrayAdapter's item count.
	 */
	public class MyAdapter extends ArrayAdapter<String> {
		/**
		 * Row position last chosen in this adapter, or -1 when none; tapping the chosen row again
		 * resets it to -1.
		 */
		private int selection = -1;
		/**
		 * One holder field shared by every row; it is set to the row being bound at the start of
		 * each getCustomView.
		 */
		ViewHolder holder = null;
		private ArrayList<String> sSettingNums = new ArrayList<String>();
		private ArrayList<String> sSettingLoc = new ArrayList<String>();
		/**
		 * The chosen DID is saved to the "com.calravo.mobile" preferences file, private to this app.
		 */
		SharedPreferences prefs = getActivity().getSharedPreferences(
				"com.calravo.mobile", Context.MODE_PRIVATE);
		AsYouTypeFormatter formatter;
		PhoneNumberUtil phoneUtil;
		public MyAdapter(Context context, int textViewResourceId,
				ArrayList<String> objects) {
			super(context, textViewResourceId, objects);
			// The lists are filled in DID array order, so a list position is also the index into
			// userDIDs used when a row is chosen.
			userDIDs = voipInfo.voip.users[0].dids;
			for (int i = 0; i < userDIDs.length; i++) {
				sSettingNums.add(userDIDs[i].did);
				sSettingLoc.add(userDIDs[i].city
						.toUpperCase(Locale.getDefault()));
			}
		}

		@Override
		public View getDropDownView(final int position, View convertView,
				ViewGroup parent) {

			return getCustomView(position, convertView, parent);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			return getCustomView(position, convertView, parent);
		}

		public View getCustomView(final int position, View convertView,
				ViewGroup parent) {

			// New rows are inflated and given a holder and a row click listener that captures this
			// position; recycled rows reuse the holder stored in their tag.
			if (convertView == null) {
				holder = new ViewHolder();
				View currentView = getActivity().getLayoutInflater().inflate(
						R.layout.psip_settings_list_item, parent, false);
				holder.itemTitle = currentView
						.findViewById(R.id.txtSViewItem);
				holder.itemDesc = currentView
						.findViewById(R.id.txtSViewDesc);
				holder.itemRadio = currentView
						.findViewById(R.id.rdoSViewItem);
				currentView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (position != selection) {
							selection = position;
							// Choosing a different row makes its DID the active one, persists the
							// whole voipInfo and rebinds every row so only the new active DID
							// shows as checked.
							voipInfo.voip.users[0].activeDid = userDIDs[position].didid;
							GsonWrapper.saveObjectToPrefs(
									voipInfo, prefs);
							notifyDataSetChanged();
						} else if (position == selection) {
							selection = -1;
						}
					}
				});
				convertView = currentView;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();

			}
			// The radio listener is replaced on every bind so it always refers to the position the
			// row currently shows.
			holder.itemRadio.setVisibility(View.VISIBLE);
			holder.itemRadio.setTag(position);
			holder.itemRadio
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Same rule as the row click: only a newly checked row that is not
							// already selected saves a new active DID.
							if (isChecked && position != selection) {
								selection = position;
								voipInfo.voip.users[0].activeDid = userDIDs[position].didid;
								GsonWrapper.saveObjectToPrefs(
										voipInfo, prefs);
								notifyDataSetChanged();
							} else if (!isChecked && position == selection) {
								selection = -1;
							}
						}
					});
			// The radio reflects the saved activeDid, not the selection field. The listener is
			// attached first, so when this changes the check state on a bind it fires: the first
			// bind of the active row sets selection and saves, and later binds see position equal
			// to selection and do nothing.
			if (userDIDs[position].didid == voipInfo.voip.users[0].activeDid)
				holder.itemRadio.setChecked(true);
			else
				holder.itemRadio.setChecked(false);

			// Create a phone number object and format it a little nicer
			phoneUtil = PhoneNumberUtil.getInstance();
			// A new formatter per row; the return value of the last inputDigit is the fully
			// formatted DID.
			formatter = phoneUtil.getAsYouTypeFormatter("US");
			char didCharArray[] = sSettingNums.get(position).toCharArray();
			String didFromFormat = "";
			for (char number : didCharArray) {
				didFromFormat = formatter.inputDigit(number);
			}

			holder.itemTitle.setText(didFromFormat);
			// The description line shows the DID's city, upper-cased in the default locale.
			holder.itemDesc.setText(sSettingLoc.get(position));
			return convertView;
		}

		/**
		 * Caches the title, description and radio views of one row so recycled rows need no
		 * repeated lookups.
		 */
		private class ViewHolder {
			TextView itemTitle;
			TextView itemDesc;
			RadioButton itemRadio;
		}
	}
}
