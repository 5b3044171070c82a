/*
 * Runs the full-screen call screen for one SIP call, both while it rings or connects and for a
 * short time after it ends. onCreateView inflates the layout and finds the views, so it must run
 * before onActivityCreated, which reads the stored PhoneState and the "recentRecord" argument. For
 * an outgoing call it dials through SipManager; for an incoming call it waits for the answer
 * button. It starts PhotoLoading to fetch the contact photo off the UI thread and binds the
 * answer, end, mute, keypad and speaker buttons to SipManager. Ending a call stores an Idle state,
 * shows an overlay, and two seconds later swaps in KeypadFragment.
 */
package com.calravo.mobile.activity.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.j256.ormlite.stmt.UpdateBuilder;
import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.SipManager;
import com.calravo.mobile.activity.compatibility.Version;
import com.calravo.mobile.activity.helper.RecentCallsInfo;
import com.calravo.mobile.activity.util.AudioPlayer;
import com.calravo.mobile.activity.util.GsonWrapper;
import com.calravo.mobile.activity.util.PhoneState;
import com.calravo.mobile.activity.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * The In-Call dialer fragment when performing a call and after a call is ended
 * to return to the fragment. Provides ability to the user to answer or end the
 * call or interact with dialer options during a call (mute, keypad, speaker).
 * Must have a RecentCallsInfo parcelable passed in.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class InCallDialerFragment extends Fragment {

	private ImageButton keypad, speaker, mute;
	private RelativeLayout inCallBanner;
	private LinearLayout inCallBtns;
	TableLayout keypadLayout;
	private TextView callName, callNum, muteText, txtInCallTitleBar, txtYourNum;
	/**
	 * Static, so other code can reach these views without a fragment reference; every new
	 * onCreateView replaces them with the views of the newest inflation.
	 */
	public static Button answerButton, endButton;
	public static TextView callStatus, callTime;
	private ImageView backgroundImg;
	/**
	 * Compared with HONEYCOMB using a strict greater-than, so on HONEYCOMB itself audio stays
	 * null; every audio.setMode call below is guarded by the same test.
	 */
	int currentapiVersion = android.os.Build.VERSION.SDK_INT;
	/**
	 * isCallAnswered and isOutgoing are read in onResume to decide whether the proximity sensor
	 * should run.
	 */
	boolean isCallAnswered = false;
	boolean isOutgoing = false;
	private AudioManager audio;

	// audio for incoming and outgoing calls
	AudioPlayer player;

	// Inflate the xml - get the GUI elements we need to modify the state of
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Keeps the screen on and lets the call screen show over the lock screen; onDestroy clears
		// the same two flags.
		getActivity().getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		View view = inflater.inflate(R.layout.psip_incalldialer, container,
				false);

		inCallBanner = view.findViewById(R.id.relInCallBanner);
		inCallBtns = view.findViewById(R.id.linInCallBtns);
		backgroundImg = view.findViewById(R.id.imgContactPhoto);
		answerButton = view.findViewById(R.id.btnInAnswerCall);
		endButton = view.findViewById(R.id.btnInEndCall);
		mute = view.findViewById(R.id.imbInMuteToggle);
		muteText = view.findViewById(R.id.txtInMuteToggle);
		keypad = view.findViewById(R.id.imbInKeyToggle);
		speaker = view.findViewById(R.id.imbInSpeakToggle);
		callName = view.findViewById(R.id.txtInCallName);
		callTime = view.findViewById(R.id.txtInCallTimer);
		callNum = view.findViewById(R.id.txtInCallNum);
		callStatus = view.findViewById(R.id.txtInCallStatus);
		keypadLayout = view.findViewById(R.id.tblInCallKeyboard);
		txtInCallTitleBar = view
				.findViewById(R.id.txtInCallTitleBar);
		txtYourNum = view.findViewById(R.id.txtYourNum);
		// Shows the user's own number, taken from the running MainActivity, in the title area.
		txtYourNum.setText(MainActivity.instance().returnUserDID());
		btnOne = view.findViewById(R.id.imbInCallOne);
		btnTwo = view.findViewById(R.id.imbInCallTwo);
		btnThree = view.findViewById(R.id.imbInCallThree);
		btnFour = view.findViewById(R.id.imbInCallFour);
		btnFive = view.findViewById(R.id.imbInCallFive);
		btnSix = view.findViewById(R.id.imbInCallSix);
		btnSeven = view.findViewById(R.id.imbInCallSeven);
		btnEight = view.findViewById(R.id.imbInCallEight);
		btnNine = view.findViewById(R.id.imbInCallNine);
		btnZero = view.findViewById(R.id.imbInCallZero);
		btnPound = view.findViewById(R.id.imbInCallPound);
		btnStar = view.findViewById(R.id.imbInCallStar);

		// All twelve keypad buttons share one listener, which tells the keys apart by view id.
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

		// Overlay shown after the call ends; onActivityCreated makes it swallow touches.
		end_call_layout = view
				.findViewById(R.id.end_call_layout);

		return view;

	}

	private ImageButton btnOne, btnTwo, btnThree, btnFour, btnFive, btnSix, btnSeven,
			btnEight, btnNine, btnZero, btnPound, btnStar;
	RelativeLayout end_call_layout;

	// Set up the call state, start an outgoing call and bind the button listeners
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Hides the activity's action bar so the call screen fills the window.
		MainActivity.actionBar.hide();
		// audio for incoming and outgoing calls
		if (currentapiVersion > android.os.Build.VERSION_CODES.HONEYCOMB) {
			audio = (AudioManager) getActivity().getSystemService(
					Context.AUDIO_SERVICE);
		}
		player = AudioPlayer.getInstance(getActivity());

		// Get the recentCallsInfo from a parcelable associated to the fragment
		final SipManager sipManager = (SipManager) getActivity()
				.getApplication();
		// The call direction comes from the PhoneState saved as JSON in MainActivity.prefs; if it
		// is neither Incoming nor Outgoing, both branches below are skipped and the layout
		// defaults stay.
		final PhoneState phoneState = GsonWrapper.retrieveObjectFromPrefs(
				PhoneState.class, MainActivity.prefs);
		final RecentCallsInfo recentRecord = getArguments()
				.getParcelable("recentRecord");

		if (phoneState.getCallDirectionState() == PhoneState.CallDirection.Incoming) { // Incoming
																						// Call
			txtInCallTitleBar.setText(getString(R.string.keypadYourNum));
			// While ringing, the end button acts as a reject button.
			endButton.setText("DECLINE");

			if (callStatus != null) {
				callStatus.setText(getString(R.string.incallStatusRinging));
			}

		}

		else if (phoneState.getCallDirectionState() == PhoneState.CallDirection.Outgoing) { // Outgoing
																							// Call

			isOutgoing = true;
			txtInCallTitleBar.setText(getString(R.string.keypadYourNum));
			String validUri = getArguments().getString("validUri");
			// A voicemail URI has its VOICEMAIL token swapped for the *98 access code before
			// dialing, e.g. sip:VOICEMAIL@host becomes sip:*98@host.
			if (validUri.startsWith("sip:VOICEMAIL")) {
				validUri = validUri.replaceAll("VOICEMAIL", "*98");
			}

			if (currentapiVersion > android.os.Build.VERSION_CODES.HONEYCOMB) {
				// The audio mode is switched to in-call before callNumber runs.
				audio.setMode(AudioManager.MODE_IN_CALL);
			}

			int returnValue = sipManager.callNumber(validUri);

			// A return of 0 is handled as a failed call: the end button's click is fired from code
			// with its click sound muted, which runs the whole end-call path below, including the
			// switch back to the keypad.
			if (returnValue == 0) {
				endButton.setSoundEffectsEnabled(false);
				endButton.performClick();
				endButton.setSoundEffectsEnabled(true);
			}

			// The Dialing status is shown only when callNumber did not return 0.
			if (callStatus != null && returnValue != 0) {
				callStatus.setText(getString(R.string.incallStatusDialing));
			}

			// make the endButton an end button after calling the number
			endButton.setText("END");
			answerButton.setVisibility(View.GONE);
			inCallBtns.setVisibility(View.VISIBLE);
			inCallBanner.setVisibility(View.VISIBLE);

		}

		// For an unknown caller or voicemail the number goes in the large name line and the number
		// line is cleared; otherwise the name and number each get their own line.
		if (recentRecord.recentName.equalsIgnoreCase("unknown")
				|| recentRecord.recentName.equalsIgnoreCase("*98")) {
			callName.setText(recentRecord.recentNumber);
			callNum.setText("");

		} else {

			callName.setText(recentRecord.recentName);
			callNum.setText(recentRecord.recentNumber);
		}

		// we should only start this if the phone number is not null
		if (recentRecord.recentNumber != null) {
			// Separators are stripped before lookup, so e.g. "555-123 4567" is searched as
			// "5551234567".
			PhotoLoading photoLoading = new PhotoLoading(
					PhoneNumberUtils.stripSeparators(recentRecord.recentNumber));
			// On HONEYCOMB and later the task runs on the shared thread pool; older versions use
			// execute().
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				photoLoading
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				photoLoading.execute();
			}

		}

		// bind answerButtonClickListener accordingly for SipCall
		answerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Marks the call as answered so a later onResume turns the proximity sensor on.
				isCallAnswered = true;
				Utils.startProximitySensorForActivity(MainActivity.instance());
				// The end button cannot be clicked while the ringtone stops, the audio mode
				// changes and answerCall runs; it becomes clickable again once answerCall returns.
				endButton.setClickable(false);
				player.stopRingtone();
				if (currentapiVersion > android.os.Build.VERSION_CODES.HONEYCOMB) {
					audio.setMode(AudioManager.MODE_IN_CALL);
				}

				sipManager.answerCall();
				endButton.setClickable(true);

				if (recentRecord != null) {
					try {

						if (MainActivity.isInstanciated()) {
							// Rewrites the call type of this recent-call row to "Incoming",
							// matching on the record's ID; a database error is only printed and
							// does not stop the answer.
							UpdateBuilder<RecentCallsInfo, Integer> updateBuilder = MainActivity
									.instance().ormHelper.getRecentDataDao()
									.updateBuilder();
							updateBuilder.where().eq(
									RecentCallsInfo.RECENT_COLUMN_ID,
									recentRecord.getID());
							updateBuilder.updateColumnValue(
									RecentCallsInfo.RECENT_COLUMN_CALL_TYPE,
									"Incoming");
							updateBuilder.update();

						}

					} catch (SQLException e) {
						e.printStackTrace();
					}
				}

				// Lowers the stored recent-calls counter by one, e.g. 3 becomes 2; there is no
				// floor, so a missing or zero counter becomes -1.
				MainActivity
						.prefs
						.edit()
						.putInt("recentCallsCounter",
								MainActivity.prefs.getInt("recentCallsCounter",
										0) - 1).commit();

				// Hides the answer button and shows the mute/keypad/speaker row and the banner, as
				// for an outgoing call.
				answerButton.setVisibility(View.GONE);
				endButton.setText("END");
				inCallBtns.setVisibility(View.VISIBLE);
				inCallBanner.setVisibility(View.VISIBLE);

				endButton.setText(getString(R.string.incallEnd));

			}

		});

		// bind endButtonClickListener accordingly for SipCall
		endButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.stopProximitySensorForActivity(getActivity());
				endButton.setClickable(false);
				SipManager sipManager = (SipManager) getActivity()
						.getApplication();

				// Stops the ringtone only when the session reports a call being received.
				if (player != null && sipManager.session.getRecvCallState()) {

					player.stopRingtone();

				}

				sipManager.endCall(getActivity());

				// save idle call state to prefs
				SharedPreferences prefs = getActivity().getSharedPreferences(
						"com.calravo.mobile", Context.MODE_PRIVATE);

				// The state is read from the preferences file "com.calravo.mobile" and written
				// back to MainActivity.prefs with its call state set to Idle.
				PhoneState phoneState = GsonWrapper
						.retrieveObjectFromPrefs(PhoneState.class, prefs);

				phoneState.setCallState(PhoneState.CallState.Idle);
				GsonWrapper.saveObjectToPrefs(phoneState, MainActivity.prefs);

				// Brings the touch-blocking overlay to the front so the finished call's controls
				// can no longer be pressed.
				end_call_layout.setVisibility(View.VISIBLE);
				end_call_layout.bringToFront();

				callStatus.setText("Call ended");
				Handler handler = new Handler();
				// After 2000 ms the activity swaps in a new KeypadFragment; any exception, for
				// example once the activity is gone, is ignored.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							if (MainActivity.instance() != null) {
								Utils.stopProximitySensorForActivity(MainActivity
										.instance());
								MainActivity.instance()
										.switchContentWithTopBottomAnimation(
												new KeypadFragment());
							}

						} catch (Exception e) {
						}

					}
				}, 2 * 1000);

			}
		});

		// bind muteClickListener
		mute.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				SipManager sipManager = (SipManager) getActivity()
						.getApplication();

				// Toggles from the session's current mute state; the label then names the action
				// the next tap will take, e.g. it reads Unmute while muted.
				if (sipManager.session.getMuteState()) {

					sipManager.unMuteCall();
					muteText.setText(getString(R.string.incallMute));
					mute.setImageResource(R.drawable.mic_icon);
				} else {
					sipManager.muteCall();
					muteText.setText(getString(R.string.incallUnMute));
					mute.setImageResource(R.drawable.mic_selected_icon);
				}

			}
		});

		// bindKeypadListener
		keypad.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Opening the keypad hides the contact photo with INVISIBLE, which keeps its
				// layout space, so the screen does not shift when the keypad closes again.
				if (keypadLayout.isShown()) {
					keypadLayout.setVisibility(View.GONE);
					keypad.setImageResource(R.drawable.key_icon);
					backgroundImg.setVisibility(View.VISIBLE);
				} else {
					keypadLayout.setVisibility(View.VISIBLE);
					keypad.setImageResource(R.drawable.key_selected_icon);
					backgroundImg.setVisibility(View.INVISIBLE);
				}

			}
		});

		// The speaker is switched off each time the screen is set up, so the speaker button always
		// starts out in its off state.
		sipManager.setSpeakerPhoneOFF(getActivity());

		// bind speakerOnClick Listener
		speaker.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				SipManager sipManager = (SipManager) getActivity()
						.getApplication();

				// The choice follows the session's speaker state, not this button's icon, so the
				// two stay in step even if the speaker was changed elsewhere.
				if (sipManager.session.getSpeakerState()) {

					sipManager.setSpeakerPhoneOFF(getActivity());

					speaker.setImageResource(R.drawable.speaker_icon);
				} else {
					sipManager.setSpeakerPhoneON(getActivity());

					speaker.setImageResource(R.drawable.speaker_selected_icon);
				}

			}
		});

		// Consume all touches on the end call layout so the in call UI
		// beneath it can't be used while it is visible
		end_call_layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity.instance().mDrawerLayout
				.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		// The proximity sensor runs only for an answered or outgoing call, so a ringing incoming
		// screen stays usable.
		if (isCallAnswered || isOutgoing) {
			Utils.startProximitySensorForActivity(getActivity());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unlocks the navigation drawer that onResume locked closed.
		MainActivity.instance().mDrawerLayout
				.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		// The sensor is left running when the "selfProximityLock" preference is true.
		if (!MainActivity.prefs.getBoolean("selfProximityLock", false)) {
			Utils.stopProximitySensorForActivity(getActivity());
		}
	}

	@Override
	public void onStart() {

		super.onStart();

	}

	@Override
	public void onStop() {

		super.onStop();

	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		getActivity()
				.getWindow()
				.clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
								| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

	}

	/**
	 * typedDigits lives as long as this listener, so digits pile up across presses for the life of
	 * the fragment and replace the caller's number in callNum.
	 */
	private View.OnClickListener myButtonListener = new View.OnClickListener() {

		String typedDigits = "";

		@Override
		public void onClick(View v) {

			SipManager sipManager = (SipManager) getActivity().getApplication();

			switch (v.getId()) {
			case R.id.imbInCallOne:
				typedDigits += "1";
				// Each press sends a DTMF tone on the current session; digits 0 to 9 pass their
				// own value, while star passes 10 and pound passes 11.
				sipManager.getPortSIPSDK().sendDtmf(
						sipManager.session.getSessionId(), 0, 1, 160, true);
				break;
			case R.id.imbInCallTwo:
				typedDigits += "2";
				sipManager.getPortSIPSDK().sendDtmf(
						sipManager.session.getSessionId(), 0, 2, 160, true);
				break;
			case R.id.imbInCallThree:
				typedDigits += "3";
				sipManager.getPortSIPSDK().sendDtmf(
						sipManager.session.getSessionId(), 0, 3, 160, true);
				break;
			case R.id.imbInCallFour:
				typedDigits += "4";
				sipManager.getPortSIPSDK().sendDtmf(
						sipManager.session.getSessionId(), 0, 4, 160, true);
				break;
			case R.id.imbInCallFive:
				typedDigits += "5";
				sipManager.getPortSIPSDK().sendDtmf(
						sipManager.session.getSessionId(), 0, 5, 160, true);
				break;
			case R.id.imbInCallSix:
				typedDigits += "6";
				sipManager.getPortSIPSDK().sendDtmf(
						sipManager.session.getSessionId(), 0, 6, 160, true);
				break;
			case R.id.imbInCallSeven:
				typedDigits += "7";
				sipManager.getPortSIPSDK().sendDtmf(
						sipManager.session.getSessionId(), 0, 7, 160, true);
				break;
			case R.id.imbInCallEight:
				typedDigits += "8";
				sipManager.getPortSIPSDK().sendDtmf(
						sipManager.session.getSessionId(), 0, 8, 160, true);
				break;
			case R.id.imbInCallNine:
				typedDigits += "9";
				sipManager.getPortSIPSDK().sendDtmf(
						sipManager.session.getSessionId(), 0, 9, 160, true);
				break;

			case R.id.imbInCallStar:
				typedDigits += "*";
				sipManager.getPortSIPSDK().sendDtmf(
						sipManager.session.getSessionId(), 0, 10, 160, true);
				break;

			case R.id.imbInCallZero:
				typedDigits += "0";
				sipManager.getPortSIPSDK().sendDtmf(
						sipManager.session.getSessionId(), 0, 0, 160, true);
				break;

			case R.id.imbInCallPound:
				typedDigits += "#";
				sipManager.getPortSIPSDK().sendDtmf(
						sipManager.session.getSessionId(), 0, 11, 160, true);
				break;
			default:

				break;
			}

			callNum.setText(typedDigits);

		}
	};

	@SuppressLint("InlinedApi")
	public static Bitmap getPhoto(Context context, String phoneNumber) {
		// Looks up the contact through PhoneLookup's filter URI with the number URL-encoded; only
		// the first matching contact's photo is used.
		Uri phoneUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		ContentResolver cr = context.getContentResolver();
		Cursor contact = cr.query(phoneUri,
				new String[] { BaseColumns._ID },
				null, null, null);

		if (contact.moveToFirst()) {
			long userId = contact.getLong(contact
					.getColumnIndex(BaseColumns._ID));
			contact.close();
			Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, userId);
			// From ICE_CREAM_SANDWICH on, the full-size display photo is read; if it cannot be
			// opened, the thumbnail from getSmallPhoto is used instead.
			if (Version.sdkAboveOrEqual(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
				Uri displayPhotoUri = Uri.withAppendedPath(uri,
						Contacts.Photo.DISPLAY_PHOTO);
				AssetFileDescriptor fd = null;
				try {
					fd = context.getContentResolver().openAssetFileDescriptor(
							displayPhotoUri, "r");
					Bitmap photo = BitmapFactory.decodeStream(fd.createInputStream());
					fd.close();
					return photo;
				} catch (IOException e) {
					return getSmallPhoto(context, userId);
				}
			} else {
				Uri photoUri = ContentUris.withAppendedId(
						Contacts.CONTENT_URI, userId);
				InputStream input = Contacts.openContactPhotoInputStream(cr,
						photoUri);
				// Older versions read the stream from openContactPhotoInputStream and return null
				// when the contact has no photo.
				if (input != null) {
					return BitmapFactory.decodeStream(input);
				}
			}
		}
		contact.close();
		return null;
	}

	/**
	 * Reads the thumbnail blob stored in the contact's photo directory; it returns null when the
	 * query fails, has no row or holds no blob, and the cursor is always closed in the finally
	 * block.
	 */
	public static Bitmap getSmallPhoto(Context context, long contactId) {
		Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI,
				contactId);
		Uri photoUri = Uri.withAppendedPath(contactUri,
				Contacts.Photo.CONTENT_DIRECTORY);
		Cursor cursor = context.getContentResolver().query(photoUri,
				new String[] { Contacts.Photo.PHOTO }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			if (cursor.moveToFirst()) {
				byte[] data = cursor.getBlob(0);
				if (data != null) {
					return BitmapFactory
							.decodeStream(new ByteArrayInputStream(data));
				}
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	/**
	 * Runs the photo lookup and rounding off the UI thread, then sets the result on the background
	 * image view.
	 */
	public class PhotoLoading extends AsyncTask<Void, Void, Bitmap> {

		String phoneNumber;

		public PhotoLoading(String phoneNumber) {
			this.phoneNumber = phoneNumber;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			// With no photo the layout's default background image is left in place.
			if (result != null) {
				backgroundImg.setImageBitmap(result);

			}

		}

		@Override
		protected Bitmap doInBackground(Void... params) {

			// A blank or whitespace-only number skips the lookup and returns null.
			if (phoneNumber != null && phoneNumber.trim().length() != 0) {

				return getRoundedCornerBitmap(
						InCallDialerFragment.getPhoto(getActivity(),
								phoneNumber), getActivity());
			}

			return null;
		}

	}

	/**
	 * Returns null for a null bitmap; otherwise it returns a new ARGB_8888 bitmap of the same
	 * size, with the source clipped to a rounded rectangle.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, Context mContext) {

		if (bitmap == null) {
			return null;
		}

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		// The corner radius equals the full width, so the corners are rounded as far as the
		// rectangle allows.
		final float roundPx = (float) bitmap.getWidth();

		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		paint.setAntiAlias(true);
		// Starts with a fully transparent canvas, so everything outside the rounded shape stays
		// transparent.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// Draws the rounded shape in a solid colour; this shape acts only as a mask for the next
		// step.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// With SRC_IN the source bitmap is kept only where the mask was drawn and takes the mask's
		// alpha, so its pixels appear only inside the rounded shape.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;

	}

}
