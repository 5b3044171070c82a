/*
 * Shows a settings list with one header and two radio rows that pick a network mode, stored as
 * SettingsInfo.network in shared prefs. onCreate gets the prefs and the application's SipManager,
 * and onCreateView fills the adapter. The adapter loads SettingsInfo from prefs and checks the row
 * whose position equals network. Tapping the other row opens a confirmation dialog. Confirming
 * stores that row's position as the new network value, saves it, passes it to
 * SipManager.changeWifiOnly and redraws the list.
 */
package com.calravo.mobile.activity.fragments.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.SipManager;
import com.calravo.mobile.activity.helper.SettingsInfo;
import com.calravo.mobile.activity.util.GsonWrapper;

import java.util.ArrayList;
import java.util.TreeSet;

public class DataNetworkFragment extends Fragment {
	private MyAdapter mAdapter;
	private ListView mLstSetting;
	private SharedPreferences prefs;
	private SettingsInfo settingsInfo;
	private SipManager sipManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This prefs file holds the serialized SettingsInfo that the adapter both reads and
		// writes.
		prefs = getActivity().getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
		// The cast needs the application object to be a SipManager; any other Application class
		// throws ClassCastException here.
		sipManager = (com.calravo.mobile.activity.SipManager)getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.psip_settings_list, container,false);
		// The title is written into a static view owned by MainActivity rather than into this
		// fragment's layout.
		MainActivity.window_title.setText(getString(R.string.data_network));

		mLstSetting = v.findViewById(R.id.lstSettingView);
		mAdapter = new MyAdapter(getActivity());
		// Order matters: the header takes index 0, so the two options land at positions 1 and 2.
		// Those positions are the values compared with and stored in settingsInfo.network.
		mAdapter.addSectionHeaderItem(getString(R.string.enable_disable_network_type));
		mAdapter.addItem(getString(R.string.settingsCSWifiData));
		mAdapter.addItem(getString(R.string.settingsCSWifiOnly));
		mLstSetting.setAdapter(mAdapter);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity.showWindowBackButton();
	}

	/**
	 * Keeps row titles in mData and marks header indexes in sectionHeader. Every row, in the list
	 * or in the drop-down, is built by getCustomView.
	 */
	public class MyAdapter extends BaseAdapter {
		
		private static final int TYPE_ITEM = 0;
		private static final int TYPE_SEPARATOR = 1;
		private ArrayList<String> mData = new ArrayList<String>();
		private LayoutInflater mInflater;
		/**
		 * Indexes into mData that are header rows; a set makes contains a direct lookup and folds
		 * duplicates.
		 */
		private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();
		ViewHolder holder = null;
		
		public MyAdapter(Context context) {
	        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Fills the fragment's settingsInfo before any row is drawn, because getCustomView
			// reads settingsInfo.network to decide which radio is checked.
			settingsInfo = GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, prefs);
		}
		
		@Override
		public View getDropDownView(int position, View convertView,	ViewGroup parent) {
	    	return getCustomView(position, convertView, parent);
		}
		
		@Override
		public View getView(int position, View convertView,ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		public void addItem(final String item) {
			mData.add(item);
			notifyDataSetChanged();
		}

		public void addSectionHeaderItem(final String item) {
			mData.add(item);
			// The header's index is the slot just appended; with the calls in onCreateView this
			// records 0.
			sectionHeader.add(mData.size() - 1);
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position) {
			// Example: with the header at 0, position 0 gives TYPE_SEPARATOR (1), and positions 1
			// and 2 give TYPE_ITEM (0).
			return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
		}

		@Override
		public int getViewTypeCount() {
			// Must cover both values, 0 and 1, that getItemViewType returns.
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
		
		private class ViewHolder {
			TextView itemTitle;
			RadioButton itemRadio;
			TextView itemDesc;
		}
		
		public View getCustomView(final int position, View convertView, ViewGroup parent) {
			int rowType = this.getItemViewType(position);
			// Each call inflates a new row from the layout matching the row type, so header and
			// option rows never share views.
			convertView = mInflater.inflate((rowType==TYPE_ITEM?R.layout.psip_settings_list_item:R.layout.psip_settings_list_item_header), null);
			ViewHolder holder = new ViewHolder();
			holder.itemTitle = convertView.findViewById(R.id.txtSViewItem);
			holder.itemDesc = convertView.findViewById(R.id.txtSViewDesc);
			// The description line is hidden on every row, header or option.
			holder.itemDesc.setVisibility(View.GONE);
			holder.itemRadio = convertView.findViewById(R.id.rdoSViewItem);
		
			holder.itemTitle.setText(mData.get(position));
	
			if (rowType == TYPE_ITEM) {
				holder.itemRadio.setVisibility(View.VISIBLE);
				// The tag carries the row position, which the click handler reads back as the
				// candidate network value.
				holder.itemRadio.setTag(position);
				holder.itemRadio.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// Reloads from prefs so the comparison uses the stored value, not the one
						// held since the adapter was built.
						settingsInfo = GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, prefs);
						
						// Clicking the option that is already stored does nothing; for example,
						// with network 2, tapping row 2 opens neither dialog.
						if (Integer.parseInt(v.getTag().toString()) != settingsInfo.network){
							// Row 1 asks with the settingsCSWifiDataDesc message. Because the tag
							// equals the position, the branch below fires for row 2 and uses
							// settingsCSWifiOnlyDesc.
							if (position == 1) {
								AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.instance()).create();
								// Not cancelable, so the dialog closes only through its Yes or
								// Cancel button.
								alertDialog.setCancelable(false);
						    	alertDialog.setTitle(getString(R.string.appnameTitle));
						    	alertDialog.setMessage(getString(R.string.settingsCSWifiDataDesc));
						    	alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) { 
						    		settingsInfo.network = Integer.parseInt(v.getTag().toString());
						    		GsonWrapper.saveObjectToPrefs(settingsInfo, prefs);
						    		// The value is saved before SipManager is told of it.
						    		// notifyDataSetChanged then redraws the rows so the checks
						    		// follow the new value.
						    		sipManager.changeWifiOnly(settingsInfo.network);
						    		notifyDataSetChanged();
						    		}});
						    	alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener(){ public void onClick(DialogInterface dialog, int which) {
						    		// Cancel unchecks the radio the tap had just checked and
						    		// leaves the stored value unchanged.
						    		dialog.dismiss(); ((RadioButton)v).setChecked(false); notifyDataSetChanged();
						    		} });
						    	alertDialog.show();
							} else if (Integer.parseInt(v.getTag().toString()) == 2) {
								AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.instance()).create();
								alertDialog.setCancelable(false);
						    	alertDialog.setTitle(getString(R.string.appnameTitle));
						    	alertDialog.setMessage(getString(R.string.settingsCSWifiOnlyDesc));
						    	alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) { 
						    		settingsInfo.network = Integer.parseInt(v.getTag().toString());
						    		GsonWrapper.saveObjectToPrefs(settingsInfo, prefs);
						    		sipManager.changeWifiOnly(settingsInfo.network);
						    		notifyDataSetChanged();
						    		}});
						    	alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener(){ public void onClick(DialogInterface dialog, int which) {
						    		notifyDataSetChanged(); dialog.dismiss(); ((RadioButton)v).setChecked(false);
						    		} });
						    	alertDialog.show();
							}
						}
					}
				});
	
				// A row is checked only when its position equals the stored network value; any
				// other value leaves both options unchecked.
				int pos = settingsInfo.network;
				holder.itemRadio.setChecked((position == pos?true:false));
			}
			
			convertView.setTag(holder);
			return convertView;
		}

	}
}
