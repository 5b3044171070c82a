/*
 * Shows a call-quality screen with one header and two bandwidth choices, high at position 1 and
 * low at position 2, each drawn with a radio button. The chosen row's position is stored as
 * settingsInfo.bandwidth, and a radio is checked when its position equals that value. Picking high
 * asks for confirmation before saving and switching the SDK to PCMU alone; picking low saves at
 * once and switches to G729 alone. The adapter's selection field tracks the last choice made on
 * this screen.
 */
package com.calravo.mobile.activity.fragments.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.portsip.PortSipSdk;
import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.SipManager;
import com.calravo.mobile.activity.helper.SettingsInfo;
import com.calravo.mobile.activity.util.GsonWrapper;

import java.util.ArrayList;
import java.util.TreeSet;

/** CALL QUALITY **/
public class CallQualityFragment extends Fragment {

	private PortSipSdk sdk;
	private SipManager sipManager;
	private ListView mlvcodec;
	private MyAdapter mAdapter;
	private SettingsInfo settingsInfo;
	/**
	 * Indexed like the adapter rows: an empty entry for the header at 0, then the high and low
	 * band descriptions at 1 and 2.
	 */
	private ArrayList<String> sSettingDesc=new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	sipManager = (SipManager)getActivity().getApplication();
    	sdk = sipManager.getPortSIPSDK();

    }
      
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.psip_settings_list, container, false);
		MainActivity.window_title.setText(getString(R.string.settingsCallQ));
		// Listview 연결. 
		mlvcodec = rootView.findViewById(R.id.lstSettingView);
		// Adapter 연결
		mAdapter = new MyAdapter(getActivity());

		// 항목을 등록할때는 섹션과 아이템 매번 따로 넣어주면 된다. 
		// 헤더 추가
		// call quality adapter add 
		mAdapter.addSectionHeaderItem(getString(R.string.call_quality));
        sSettingDesc.add("");
		mAdapter.addItem(getString(R.string.settingsCQHighBandTitle));
        sSettingDesc.add(getString(R.string.settingsCQHighBandDesc));
		mAdapter.addItem(getString(R.string.settingsCQLowBandTitle));
        sSettingDesc.add(getString(R.string.settingsCQLowBandDesc));
        
		// Adapter를 통해 리스트뷰의 전체 뷰들을 만든다. 
		mlvcodec.setAdapter(mAdapter);
		// Assigned before onCreateView returns, so it is set by the time rows bind their radios to
		// settingsInfo.bandwidth.
		settingsInfo = GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, MainActivity.prefs);
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MainActivity.showWindowBackButton();
	}
	

	/**
	 * @Desc ListView adapter
	 **/
	public class MyAdapter extends BaseAdapter {
		private ArrayList<String> mData = new ArrayList<String>();
		private LayoutInflater mInflater;
		private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();
		private final static int TYPE_ITEM = 0;
		private final static int TYPE_SEPARATOR = 1;
		ViewHolder holder = null;
		private Context mContext;
		/**
		 * Position chosen on this screen, or -1 for none. It starts at -1 rather than at the
		 * stored bandwidth, so the first choice on a fresh screen always counts as a change.
		 */
		private int selection=-1;
		/**
		 * ViewHolder for item settings
		 */
		private class ViewHolder
		{
			TextView itemTitle;
			RadioButton itemRadio;
			public TextView itemDesc;
		}

		public MyAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mContext = context;
		}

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
			View row = mInflater.inflate(rowType == TYPE_ITEM ? R.layout.psip_settings_list_item : R.layout.psip_settings_list_item_header, null);
			ViewHolder holder = new ViewHolder();
			holder.itemTitle = row.findViewById(R.id.txtSViewItem);
			holder.itemDesc = row.findViewById(R.id.txtSViewDesc);
			holder.itemDesc.setVisibility(View.GONE);
			holder.itemRadio = row.findViewById(R.id.rdoSViewItem);
			holder.itemTitle.setText(mData.get(position));

			if( rowType == TYPE_ITEM)
			{
				holder.itemDesc.setText(sSettingDesc.get(position));
				holder.itemDesc.setVisibility(View.VISIBLE);
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A row click checks the row's radio, which asks, saves and sets the codec as
						// a tap on the radio does.
						if (position != selection) {
							// setChecked only fires the checked-change listener when the state
							// actually changes, so tapping a row whose radio is already checked
							// does nothing more.
							holder.itemRadio.setChecked(true);
						} else if (position == selection) {
							// Tapping the row already chosen here only clears selection; the radio
							// stays checked and nothing is saved.
							selection = -1; // no selection
						}
					}
				});

				holder.itemRadio.setVisibility(View.VISIBLE);
				holder.itemRadio.setTag(position);
				// Set before the listener is attached, so loading the saved state on this fresh
				// row does not run the save and codec logic.
				holder.itemRadio.setChecked( position == settingsInfo.bandwidth );
				holder.itemRadio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton bt, boolean isChecked) {
						if (isChecked) {
							if (position != selection) {
								// Position 1 is the high band row because the header takes 0, so
								// reordering rows in onCreateView changes which option asks for
								// confirmation.
								if (position == 1) {
									// show dialog
									final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
									// Not cancelable, so one of the two buttons must be pressed.
									// Yes commits the choice; Cancel refreshes the rows, which
									// rebuilds the radios from the stored bandwidth and undoes the
									// check.
									alertDialog.setCancelable(false);
									alertDialog.setTitle(getString(R.string.appnameTitle));
									alertDialog.setMessage(getString(R.string.settingsCQHighBandDescPopUP));
									alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											selection = position;
											settingsInfo.bandwidth = selection;
											GsonWrapper.saveObjectToPrefs(settingsInfo, MainActivity.prefs);
											notifyDataSetChanged();
											sdk.clearAudioCodec();
											sdk.addAudioCodec(0); // PCMU
										}
									});
									alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											notifyDataSetChanged();
											dialog.dismiss();
										}
									});
									alertDialog.show();
								} else {
									// Low band needs no confirmation and is saved and applied
									// straight away.
									selection = position;
									settingsInfo.bandwidth = selection;
									GsonWrapper.saveObjectToPrefs(settingsInfo, MainActivity.prefs);
									notifyDataSetChanged();
									sdk.clearAudioCodec();
									sdk.addAudioCodec(18); // G729
								}
							}
						} else if( !isChecked && position == selection) {
								selection = -1;
						}
						// apply the codec for the stored bandwidth to the sdk
						if( settingsInfo.bandwidth == 1 ) {
							sdk.clearAudioCodec();
							sdk.addAudioCodec(0); // PCMU
						}
						else if( settingsInfo.bandwidth == 2 ) {
							sdk.clearAudioCodec();
							sdk.addAudioCodec(18); // G729
						}
					}
				});

			}

			row.setTag(holder);
			return row;
		}

	}  
}
