/*
 * Shows an audio settings screen with one header row and five on/off toggles for VAD, AEC, CNG,
 * AGC and ANS. onCreate gets the SIP SDK from the application object and loads the stored
 * SettingsInfo from preferences. onCreateView fills the adapter and a parallel list of
 * descriptions in the same order. Each checkbox click sets the matching flag in SettingsInfo,
 * passes it to the SDK and saves the object back to preferences. Building a row sets its checkbox
 * from those same flags.
 */
package com.calravo.mobile.activity.fragments.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.portsip.PortSipSdk;
import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.SipManager;
import com.calravo.mobile.activity.helper.SettingsInfo;
import com.calravo.mobile.activity.util.GsonWrapper;

import java.util.ArrayList;
import java.util.TreeSet;

/** AUDIO SETTINGS DISPLAY **/

public class AudioSettings extends Fragment{
	
	private PortSipSdk sdk;
	private SipManager sipManager;
	private ListView mListView;
	private MyAdapter mAdapter;
	private SettingsInfo settingsInfo;
	/**
	 * Descriptions kept in step with the adapter's rows by index: index 0 is an empty entry for
	 * the header and indices 1 to 5 hold the toggle descriptions, so getCustomView reads row n's
	 * description as sSettingDesc.get(n). Each add to the adapter must be paired with one add
	 * here.
	 */
	private ArrayList<String> sSettingDesc=new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	sipManager = (SipManager)getActivity().getApplication();
    	sdk = sipManager.getPortSIPSDK();
    	// Loaded once when the fragment is created. Every checkbox's initial state and every
    	// toggle handler read and write this one object, which is saved back to the same
    	// preferences after each change.
    	settingsInfo = GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, MainActivity.prefs);

    }
      
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.psip_settings_list, container, false);
		MainActivity.window_title.setText(getString(R.string.audio_settings));
		// Listview 연결. 
		mListView = rootView.findViewById(R.id.lstSettingView);
		// Adapter 연결
		mAdapter = new MyAdapter(getActivity());

		// 항목을 등록할때는 섹션과 아이템 매번 따로 넣어주면 된다. 
		//audio setting adapter add
		mAdapter.addSectionHeaderItem(getString(R.string.enable_disable_audio_features));
        // The header above took position 0, so this empty entry keeps the description list
        // aligned; the toggles then fill positions 1 to 5 in the same order in both lists.
        sSettingDesc.add("");
		mAdapter.addItem(getString(R.string.settingsADToggleVAD));
        sSettingDesc.add(getString(R.string.settingsADToggleVADDesc));
		mAdapter.addItem(getString(R.string.settingsADToggleAEC));
        sSettingDesc.add(getString(R.string.settingsADToggleAECDesc));
		mAdapter.addItem(getString(R.string.settingsADToggleCNG));
        sSettingDesc.add(getString(R.string.settingsADToggleCNGDesc));
		mAdapter.addItem(getString(R.string.settingsADToggleAGC));
        sSettingDesc.add(getString(R.string.settingsADToggleAGCDesc));
		mAdapter.addItem(getString(R.string.settingsADToggleANS));
        sSettingDesc.add(getString(R.string.settingsADToggleANSDesc));
        
		// Adapter를 통해 리스트뷰의 전체 뷰들을 만든다. 
		mListView.setAdapter(mAdapter);
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs each time the screen comes back to the foreground, not only on first creation.
		MainActivity.showWindowBackButton();
	}
	

	/**
	 * @Desc ListView adapter
	 **/
	public class MyAdapter extends BaseAdapter {
		private ArrayList<String> mData = new ArrayList<String>();
		private LayoutInflater mInflater;
		/**
		 * Positions of header rows. addSectionHeaderItem records the index of the entry it just
		 * added, e.g. 0 for the first call on an empty list, and getItemViewType checks membership
		 * here.
		 */
		private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();
		/**
		 * Row type ids returned by getItemViewType; they must stay below the count of 2 reported
		 * by getViewTypeCount.
		 */
		private final static int TYPE_ITEM = 0;
		private final static int TYPE_SEPARATOR = 1;
		ViewHolder holder = null;

		/**
		 * ViewHolder for item settings
		 */
		private class ViewHolder
		{
			public TextView itemTitle;
			public TextView itemDesc;
			CheckBox itemCheckBox;
		}

		public MyAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Both the list path and the drop-down path build rows through getCustomView, so one
		 * method sets every row's content.
		 */
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		public void addItem(final String item) {
			// Add string to the array
			mData.add(item);
			//Notify change 
			notifyDataSetChanged();
		}

		public void addSectionHeaderItem(final String item) {
			// Add string to the array
			mData.add(item);
			// save separator position
			sectionHeader.add(mData.size() - 1);
			//Notify change 
			notifyDataSetChanged();
		}

		public int getItemViewType(int position) {
			return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
		}

		public int getViewTypeCount() {
			return 2;
		}

		public int getCount() {
			return mData.size();
		}

		public String getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getCustomView(final int position, View convertView, ViewGroup parent) {
			final int rowType = getItemViewType(position);
			// A new row is inflated on every call instead of reusing convertView, with the item or
			// header layout chosen by row type, so each row starts blank and all of its state is
			// set below.
			View row = mInflater.inflate(rowType==TYPE_ITEM?R.layout.psip_settings_list_item:R.layout.psip_settings_list_item_header, null);
			ViewHolder holder = new ViewHolder();
			holder.itemTitle = row.findViewById(R.id.txtSViewItem);
			holder.itemDesc = row.findViewById(R.id.txtSViewDesc);
			// Hidden by default so header rows show only their title; item rows turn it back on
			// below.
			holder.itemDesc.setVisibility(View.GONE);
			row.setTag( holder);
			holder.itemTitle.setText(mData.get(position));
			if( rowType == TYPE_ITEM)
			{
				holder.itemDesc.setVisibility(View.VISIBLE);
				// Needs an entry in sSettingDesc for this position, which the paired adds in
				// onCreateView provide.
				holder.itemDesc.setText(sSettingDesc.get(position));
				holder.itemCheckBox = row.findViewById(R.id.checkSViewItem);
				holder.itemCheckBox.setVisibility(View.VISIBLE);
				holder.itemCheckBox.setTag(position);
				// A click listener rather than a checked-change listener, so the setChecked calls
				// below that load saved state don't cause a save or an SDK call.
				holder.itemCheckBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick( View v) {
						CheckBox checkBox = (CheckBox)v;
						boolean checked = checkBox.isChecked();
						//audiosettings toggles 
						if( mData.get(position).equals(getString(R.string.settingsADToggleVAD))) {
							// Leaves the flag equal to the new checkbox state: checked with flag
							// false sets true, unchecked with flag true sets false, and in the two
							// remaining cases the flag already matches.
							if(checked && !settingsInfo.isVADEnabled)
								settingsInfo.isVADEnabled = true;
							else if(!checked && settingsInfo.isVADEnabled) 
								settingsInfo.isVADEnabled = false;
							// VAD and CNG go to the SDK as booleans, while AEC, AGC and ANS take 1
							// for enabled and 0 for disabled.
							sdk.enableVAD(settingsInfo.isVADEnabled);
							//update db
							GsonWrapper.saveObjectToPrefs(settingsInfo, MainActivity.prefs);
							
						}  else
						if( mData.get(position).equals(getString(R.string.settingsADToggleAEC))) {
							if(checked && !settingsInfo.isAECEnabled)
								settingsInfo.isAECEnabled = true;
							else if(!checked && settingsInfo.isAECEnabled) 
								settingsInfo.isAECEnabled = false;
							sdk.enableAEC((!settingsInfo.isAECEnabled) ? 0 : 1);
							//update db
							GsonWrapper.saveObjectToPrefs(settingsInfo, MainActivity.prefs);
							
						} else
						if( mData.get(position).equals(getString(R.string.settingsADToggleCNG))) {
							if(checked && !settingsInfo.isCNGEnabled)
								settingsInfo.isCNGEnabled = true;
							else if(!checked && settingsInfo.isCNGEnabled) 
								settingsInfo.isCNGEnabled = false;
							sdk.enableCNG( settingsInfo.isCNGEnabled );
							//update db
							GsonWrapper.saveObjectToPrefs(settingsInfo, MainActivity.prefs);
							
						} else
						if( mData.get(position).equals(getString(R.string.settingsADToggleAGC))) {
							if(checked && !settingsInfo.isAGCEnabled)
								settingsInfo.isAGCEnabled = true;
							else if(!checked && settingsInfo.isAGCEnabled) 
								settingsInfo.isAGCEnabled = false;
							sdk.enableAGC((!settingsInfo.isAGCEnabled) ? 0 : 1);
							//update db
							GsonWrapper.saveObjectToPrefs(settingsInfo, MainActivity.prefs);
							
						} else
						if( mData.get(position).equals(getString(R.string.settingsADToggleANS))) {
							if(checked && !settingsInfo.isANSEnabled)
								settingsInfo.isANSEnabled = true;
							else if(!checked && settingsInfo.isANSEnabled) 
								settingsInfo.isANSEnabled = false;
							sdk.enableANS((!settingsInfo.isANSEnabled) ? 0 : 1);
							//update db
							GsonWrapper.saveObjectToPrefs(settingsInfo, MainActivity.prefs);
							
						}
						// Rebuilds every row, so each checkbox is read again from settingsInfo;
						// this also runs when the title matched none of the five features.
						MyAdapter.this.notifyDataSetChanged();
					}
				});
				// Sets the stored flag after the click listener is attached. setChecked does not
				// fire click listeners, so this only shows state and changes nothing in the SDK or
				// preferences.
				if( mData.get(position).equals(getString(R.string.settingsADToggleVAD)) )
					holder.itemCheckBox.setChecked(settingsInfo.isVADEnabled);
				else if( mData.get(position).equals(getString(R.string.settingsADToggleAEC)) )
					holder.itemCheckBox.setChecked(settingsInfo.isAECEnabled);
				else if( mData.get(position).equals(getString(R.string.settingsADToggleCNG)) )
					holder.itemCheckBox.setChecked(settingsInfo.isCNGEnabled);
				else if( mData.get(position).equals(getString(R.string.settingsADToggleAGC)) )
					holder.itemCheckBox.setChecked(settingsInfo.isAGCEnabled);
				else if( mData.get(position).equals(getString(R.string.settingsADToggleANS)) )
					holder.itemCheckBox.setChecked(settingsInfo.isANSEnabled);
			}
			return row;
		}
	}

}
