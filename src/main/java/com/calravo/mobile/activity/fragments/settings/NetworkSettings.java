/*
 * Shows a network settings list with one header row and checkbox rows for STUN and the alternate
 * SIP port. onCreate loads a SettingsInfo object from private shared preferences, and onCreateView
 * builds the adapter rows. Each checkbox click changes that same SettingsInfo object, writes it
 * back through GsonWrapper, asks the SipManager application object to re-register, and then
 * redraws the list. onCreate must run before any row is drawn or clicked, because the adapter
 * reads prefs, settingsInfo and sipManager directly.
 */
package com.calravo.mobile.activity.fragments.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.SipManager;
import com.calravo.mobile.activity.helper.SettingsInfo;
import com.calravo.mobile.activity.util.GsonWrapper;

import java.util.ArrayList;
import java.util.TreeSet;

public class NetworkSettings extends Fragment {

	private ArrayList<String> sSettingTitles = new ArrayList<String>();
	private ListView mListView;
	private SettingsInfo settingsInfo;
	private SharedPreferences prefs;
	private SipManager sipManager;
	private MyAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same preferences file is read here and written on each checkbox click, so the stored
		// SettingsInfo decides what every row shows.
		prefs = getActivity().getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
		// The cast assumes the Application object is a SipManager; it is used after each toggle to
		// redo SIP registration with the new settings.
		sipManager = ((SipManager) getActivity().getApplication());
		// Loaded once per fragment and then changed in place by the click handlers; getCustomView
		// reads it to set each checkbox.
		settingsInfo = GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, prefs); 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.psip_settings_list, container, false);
		MainActivity.window_title.setText(getString(R.string.network_settings));
		mListView = rootView.findViewById(R.id.lstSettingView);
		
		sSettingTitles.add(getString(R.string.settingsADToggleSTUN));
		sSettingTitles.add(getString(R.string.settingsADToggleSipPort));
		
        mAdapter = new MyAdapter(getActivity());
        // The header is added first, so the rows land at position 0 (header), 1 (STUN) and 2
        // (alternate SIP port).
        mAdapter.addSectionHeaderItem(getString(R.string.enable_disable_network_features));
        mAdapter.addItem(getString(R.string.settingsADToggleSTUN));
        mAdapter.addItem(getString(R.string.settingsADToggleSipPort));
        mListView.setAdapter(mAdapter);
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MainActivity.showWindowBackButton();
	}
	
    /**
     * Holds header rows and checkbox rows in one flat list of titles, and records separately which
     * indexes are headers.
     */
    public class MyAdapter extends BaseAdapter {

        private ArrayList<String> mData = new ArrayList<String>();
        private LayoutInflater mInflater;

        ViewHolder holder = null;

        /**
         * Indexes into mData that are header rows; getItemViewType looks positions up here.
         */
        private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

        private final static int TYPE_ITEM = 0;
        private final static int TYPE_SEPARATOR = 1;

        public MyAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getDropDownView(int position, View convertView, ViewGroup parent) {
	    	return getCustomView(position, convertView, parent);
	    }
	    
        public View getView(int position, View convertView, ViewGroup parent) {
	    	return getCustomView(position, convertView, parent);
        }
        
        public void addItem(final String item) {
            mData.add(item);
            notifyDataSetChanged();
        }

        public void addSectionHeaderItem(final String item) {
            mData.add(item);
            // The header's index is the last index right after appending, so the first header
            // added to an empty list is stored as 0.
            sectionHeader.add(mData.size() - 1);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Returns only 0 or 1, which stays inside the two types that getViewTypeCount
            // declares.
            return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public String getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public View getCustomView(final int position, View convertView, ViewGroup parent) {

            int rowType = getItemViewType(position);

            // A fresh row is inflated every time; convertView is not reused
            convertView = mInflater.inflate(rowType == TYPE_ITEM ? R.layout.psip_settings_list_item
                    : R.layout.psip_settings_list_item_header, null);
            ViewHolder holder = new ViewHolder();
            holder.itemTitle = convertView.findViewById(R.id.txtSViewItem);
            holder.itemDesc = convertView.findViewById(R.id.txtSViewDesc);
            // The description line is hidden for every row in this list.
            holder.itemDesc.setVisibility(View.GONE);
            convertView.setTag(holder);

            holder.itemTitle.setText(mData.get(position));

            // Header rows show only their title, and only item rows get a checkbox and a click
            // listener.
            switch (rowType) {
                case TYPE_ITEM:
            		holder.itemCheckBox = convertView.findViewById(R.id.checkSViewItem);
            		holder.itemCheckBox.setVisibility(View.VISIBLE);
            		holder.itemCheckBox.setTag(position);
            		holder.itemCheckBox.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    							// By the time onClick runs, the checkbox has already toggled, so
    							// isChecked is the state the user just chose.
    							boolean isChecked = ((CheckBox)v).isChecked();
    							if(mData.get(position).equals(getString(R.string.settingsADToggleEncryption))){
	    							if(isChecked && !settingsInfo.isEncryptionEnabled){
	    								settingsInfo.isEncryptionEnabled = true;
	    								settingsInfo.isAltPortEnabled = false;
	    								settingsInfo.setTransportType(SettingsInfo.TransportType.TLS);
	    								settingsInfo.setSipPort(SettingsInfo.SipPort.Encryption);
	    							} else if(!isChecked && settingsInfo.isEncryptionEnabled){
	    								settingsInfo.isEncryptionEnabled = false; 
	    								settingsInfo.setTransportType(SettingsInfo.TransportType.UDP);
	    								settingsInfo.setSipPort(SettingsInfo.SipPort.Default);
	    							}
	    							GsonWrapper.saveObjectToPrefs(settingsInfo, prefs);
	    							sipManager.reRegisterPortSip();
    							} else if(mData.get(position).equals(getString(R.string.settingsADToggleSTUN))){
		    						// The flag changes only when it differs from the stored value,
		    						// but the save and the re-registration below run in either
		    						// case.
		    						if(isChecked && !settingsInfo.isSTUNEnabled){
		    							settingsInfo.isSTUNEnabled= true; 
									}else if(!isChecked && settingsInfo.isSTUNEnabled){
		    							settingsInfo.isSTUNEnabled= false; 
									}
		    						GsonWrapper.saveObjectToPrefs(settingsInfo, prefs);
		    						sipManager.reRegisterPortSip();
    							} else if(mData.get(position).equals(getString(R.string.settingsADToggleSipPort))){
    								// Turning the alternate port on also turns encryption off and
    								// sets UDP transport with the Alternate port, so these
    								// settings agree with each other.
    								if(isChecked && !settingsInfo.isAltPortEnabled){
    									settingsInfo.isAltPortEnabled = true; 

				    					settingsInfo.isEncryptionEnabled = false; 
				    					settingsInfo.setTransportType(SettingsInfo.TransportType.UDP);
				    					settingsInfo.setSipPort(SettingsInfo.SipPort.Alternate);
				    				}else if(!isChecked && settingsInfo.isAltPortEnabled){
				    					settingsInfo.isAltPortEnabled = false; 
				    					settingsInfo.setTransportType(SettingsInfo.TransportType.UDP);
				    					settingsInfo.setSipPort(SettingsInfo.SipPort.Default);
				    				}
    								// The save comes before re-registration, so the new values are
    								// already stored when registration is redone.
    								GsonWrapper.saveObjectToPrefs(settingsInfo, prefs);
    								sipManager.reRegisterPortSip();
    							}
    							// Redraws every row, and the checkbox states are read again from
    							// settingsInfo.
    							notifyDataSetChanged();
    					}
            		});
            		// The checked state is set after the listener is attached; setChecked does not
            		// fire an OnClickListener, so drawing a row never saves or re-registers.
            		if(mData.get(position).equals(getString(R.string.settingsADToggleEncryption))){
            			holder.itemCheckBox.setChecked(settingsInfo.isEncryptionEnabled);
            		} else if(mData.get(position).equals(getString(R.string.settingsADToggleSTUN))){
            			holder.itemCheckBox.setChecked(settingsInfo.isSTUNEnabled);
            		} else if(mData.get(position).equals(getString(R.string.settingsADToggleSipPort))){
            			holder.itemCheckBox.setChecked(settingsInfo.isAltPortEnabled);
            		}
                    break;
                case TYPE_SEPARATOR:
                    break;
            }
            
            return convertView;
         }
        
        private class ViewHolder {
            TextView itemTitle;
            TextView itemDesc;

            CheckBox itemCheckBox;
        }
    }
}
