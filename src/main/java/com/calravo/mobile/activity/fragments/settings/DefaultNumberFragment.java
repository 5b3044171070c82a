/*
 * Lists the DIDs of the first user in VoipUserInfo, each shown as a US-formatted number with its
 * city in capitals, and marks the one whose didid matches activeDid. onCreate loads VoipUserInfo
 * from shared prefs once. onCreateView copies numbers and cities into two lists indexed by row
 * position, and the adapter reads them and the DID array by that same position. Choosing a row
 * through its click or its radio writes the new activeDid back to prefs and redraws the list.
 */
package com.calravo.mobile.activity.fragments.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.helper.VoipUserInfo;
import com.calravo.mobile.activity.util.GsonWrapper;
import com.calravo.mobile.activity.util.WindowTitle;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists the first user's DIDs. Picking a row stores that entry's didid as activeDid in
 * prefs.
 */
public class DefaultNumberFragment extends Fragment {
	/**
	 * Parallel to sSettingLoc and userDIDs: index i in each list belongs to the same DID.
	 */
	private ArrayList<String> sSettingNums = new ArrayList<String>();
	private ArrayList<String> sSettingLoc = new ArrayList<String>();
	private Context mContext;
	private ListView mLstDN;
	SharedPreferences prefs;
	private VoipUserInfo voipInfo;
	VoipUserInfo.Voip.User.DID[] userDIDs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this.getActivity();
		prefs = getActivity().getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
		// Loaded once per fragment creation. Later choices change this object in memory and save
		// it, so it stays in step with prefs.
		voipInfo = GsonWrapper.retrieveObjectFromPrefs(VoipUserInfo.class, prefs);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.psip_settings_list, container,false);
		WindowTitle.setChildWindowTitle(getString(R.string.settingsDefNum));

		mLstDN = v.findViewById(R.id.lstSettingView);
		// Only the user at index 0 is shown.
		userDIDs = voipInfo.voip.users[0].dids;
		// Every DID is listed, in the order of the DID array. The lists are refilled each time the
		// view is made again.
		sSettingNums.clear();
		sSettingLoc.clear();
		for (int i = 0; i < userDIDs.length; i++) {
			sSettingNums.add(userDIDs[i].did);
			// The city is upper-cased with the device's default locale and shown as the row's
			// description.
			sSettingLoc.add(userDIDs[i].city.toUpperCase(Locale.getDefault()));
		}
		
		mLstDN.setAdapter(new MyAdapter(mContext, R.id.rdoDNViewItem, sSettingNums));
		mLstDN.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity.showWindowBackButton();
	}

	public class MyAdapter extends ArrayAdapter<String> {
		/**
		 * Position last chosen in this adapter, or -1 for none; it keeps a repeat pick of the same
		 * row from saving again.
		 */
		private int selection;
		ViewHolder holder = null;
		AsYouTypeFormatter formatter;
		PhoneNumberUtil phoneUtil;

		public MyAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
			super(context, textViewResourceId, objects);
			this.selection=-1;
		}
		
		@Override
		public View getDropDownView(int position, View convertView,	ViewGroup parent) {
	    	return getCustomView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView,	ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		public View getCustomView(final int position, View convertView, ViewGroup parent) {
			
			// A view holder and row click listener are made only for a fresh row; a recycled view
			// reuses both through its tag.
			if(convertView == null){
				holder = new ViewHolder();
				LayoutInflater inflator = getActivity().getLayoutInflater();
				View row = inflator.inflate(R.layout.psip_settings_list_item, parent, false);
				
				holder.itemTitle = row.findViewById(R.id.txtSViewItem);
				holder.itemDesc = row.findViewById(R.id.txtSViewDesc);
				holder.itemRadio = row.findViewById(R.id.rdoSViewItem);
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (position != selection) {
							selection = position;
							// This handler and the radio listener below take the same steps:
							// record the position, store that DID's didid as activeDid, save the
							// whole VoipUserInfo and redraw.
							voipInfo.voip.users[0].activeDid = userDIDs[position].didid;
							GsonWrapper.saveObjectToPrefs(voipInfo, prefs);
							notifyDataSetChanged(); 
						} else if(position == selection) {
							// A second tap on the chosen row clears selection only; activeDid and
							// prefs keep the stored DID.
							selection = -1;
						}
					}
				});

				convertView = row;
				convertView.setTag(holder);
			} else {
				 holder = (ViewHolder) convertView.getTag();
			}

			holder.itemRadio.setVisibility(View.VISIBLE);
			holder.itemRadio.setTag(position);
			// A new listener replaces the old one on every bind, so a recycled radio acts for its
			// current position.
			holder.itemRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
					if (isChecked && position != selection) {
						selection = position;
						voipInfo.voip.users[0].activeDid = userDIDs[position].didid;
						GsonWrapper.saveObjectToPrefs(voipInfo, prefs);
						notifyDataSetChanged(); 
					} else if (!isChecked && position == selection) {
						selection = -1;
					}
				}	
			});
			
			// The listener is already attached, so if setChecked changes the state, a newly
			// checked row whose position differs from selection records and saves itself.
			if (userDIDs[position].didid == voipInfo.voip.users[0].activeDid) {
				holder.itemRadio.setChecked(true);
			} else {

				holder.itemRadio.setChecked(false);  
			}
			
			// A fresh formatter is needed per row because AsYouTypeFormatter keeps the digits fed
			// so far; reusing one would append this number to the previous one.
			phoneUtil = PhoneNumberUtil.getInstance();
			formatter  = phoneUtil.getAsYouTypeFormatter("US");

			// Feed every digit through the formatter; the last result is the fully formatted number
			char[] digits = sSettingNums.get(position).toCharArray();
			// A number with no characters leaves the title as an empty string.
			String formattedNumber="";
			for (char c : digits) {
				formattedNumber = formatter.inputDigit(c);
			}
			holder.itemTitle.setText(formattedNumber);
			holder.itemDesc.setText(sSettingLoc.get(position));
			return convertView;
		}

		private class ViewHolder {
			TextView itemTitle;
			RadioButton itemRadio;
			TextView itemDesc;
		}

	}
}
