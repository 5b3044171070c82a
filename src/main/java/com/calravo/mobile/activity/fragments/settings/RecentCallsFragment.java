/*
 * Lets the user pick how many recent calls to keep from a fixed set of 20, 30, 40 or 50, shown as
 * radio rows under one header. onCreateView loads SettingsInfo from the shared MainActivity.prefs
 * and fills the adapter. Tapping a row, or checking its radio button, stores both the parsed
 * number and that row's list position, saves the object and redraws. The stored position, not the
 * number, decides which radio button is shown as checked.
 */
package com.calravo.mobile.activity.fragments.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.helper.SettingsInfo;
import com.calravo.mobile.activity.util.GsonWrapper;
import com.calravo.mobile.activity.util.WindowTitle;

import java.util.ArrayList;
import java.util.TreeSet;

public class RecentCallsFragment extends Fragment {

	private ListView lstSettings;
	private MyAdapter mAdapter;
	private ArrayList<String> sSettingDesc;
	private Context mContext;
	private SettingsInfo settingsInfo;
	
	TextView versionName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The context is kept from onCreate because the adapter is only built later, in
		// onCreateView.
		mContext = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.psip_settings_list, container, false);
		WindowTitle.setChildWindowTitle(getString(R.string.settingsGenRecent));
				
		lstSettings = rootView.findViewById(R.id.lstSettingView);
		// Read each time the view is created, so coming back to this screen shows the last saved
		// choice.
		settingsInfo = GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, MainActivity.prefs);
		
		sSettingDesc = new ArrayList<String>();
		mAdapter = new MyAdapter(mContext);
		// The header sits at position 0, so the choices take positions 1 to 4; for example, "40"
		// is at position 3.
		mAdapter.addSectionHeaderItem(getString(R.string.number_of_recent_calls));
		sSettingDesc.add("");
		mAdapter.addItem("20");
		sSettingDesc.add("");
		mAdapter.addItem("30");
		sSettingDesc.add("");
		mAdapter.addItem("40");
		sSettingDesc.add("");
		mAdapter.addItem("50");
		sSettingDesc.add("");
		
		lstSettings.setAdapter(mAdapter);
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MainActivity.showWindowBackButton();
	}
	
    public class MyAdapter extends BaseAdapter {

        private ArrayList<String> mData = new ArrayList<String>();
        private LayoutInflater mInflater;

        ViewHolder holder = null;

        /**
         * Indexes into mData that are header rows; only position 0 is added here.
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
            // The header's index is the last index right after appending it.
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
            holder.itemDesc.setVisibility(View.GONE);
            
            // Looked up for both row types but made visible only for item rows.
            holder.itemRadio = convertView.findViewById(R.id.rdoSViewItem);

            holder.itemTitle.setText(mData.get(position));

            switch (rowType) {
                case TYPE_ITEM:
                	// A tap anywhere on the row selects it, the same as checking its radio button.
                	convertView.setOnClickListener(new View.OnClickListener() {
        				
        				@Override
        				public void onClick(View v) {
        					// Does nothing if the row is already selected; for example, tapping
        					// "30" at position 2 stores recentLimitAmount 30 and
        					// spnRecentCallSelectedPos 2.
        					if(position != settingsInfo.spnRecentCallSelectedPos) {
        						// The row title itself is parsed as the limit, so every item title
        						// must be a plain number.
        						settingsInfo.recentLimitAmount = Long.parseLong(mAdapter.getItem(position).trim().toString());
        						settingsInfo.spnRecentCallSelectedPos = position;
        						
        						GsonWrapper.saveObjectToPrefs(settingsInfo, MainActivity.prefs);
        						notifyDataSetChanged();
        					}
        				}
        			});
            		holder.itemRadio.setVisibility(View.VISIBLE);
            		holder.itemRadio.setTag(position);
            		holder.itemRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    				@Override
	    				public void onCheckedChanged(CompoundButton buttonView,
	    						boolean isChecked) {
	    					// onCheckedChanged also fires when a button is unchecked; only a check
	    					// acts.
	    					if (isChecked) {
	    						if(position != settingsInfo.spnRecentCallSelectedPos) {
	    							settingsInfo.recentLimitAmount = Long.parseLong(mAdapter.getItem(position).trim().toString());
	    							settingsInfo.spnRecentCallSelectedPos = position;
	    							
	    							GsonWrapper.saveObjectToPrefs(settingsInfo, MainActivity.prefs);
	    							notifyDataSetChanged();
	    						}
	    					}
	    				}
            		});
            		
            		// The listener is attached before setChecked, so drawing the selected row
            		// fires it with isChecked true. The position check then turns that call into a
            		// no-op, so drawing does not trigger another save and redraw.
            		int pos = settingsInfo.spnRecentCallSelectedPos; 
            		holder.itemRadio.setChecked(position == pos);
                    break;
                case TYPE_SEPARATOR:
                    break;
            }
            
            // The tag is set only after the holder is filled, for both row types.
            convertView.setTag(holder);
            return convertView;
         }
        
        private class ViewHolder {
            TextView itemTitle;
            TextView itemDesc;
             
            RadioButton itemRadio;
        }
    }
}
