/*
 * Builds the settings screen as a sectioned list whose row titles and row descriptions live in two
 * parallel lists indexed by row position, and sends row taps to the sub-setting fragments. The
 * push-notification and log-report rows carry inline controls. A tap on one of them stores that
 * row's parent view group and sets an in-flight flag, then ShowAlert asks for confirmation where
 * needed before a web service request or background task starts. pushTokenRequestResult and
 * LogRequestResult restore the row's controls and clear the flag, which getCustomView reads
 * whenever it rebuilds those rows. Two static helpers read and delete a local log file.
 */
package com.calravo.mobile.activity.fragments.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.helper.SettingsInfo;
import com.calravo.mobile.activity.helper.VoipUserInfo;
import com.calravo.mobile.activity.util.GsonWrapper;
import com.calravo.mobile.activity.util.Utils;
import com.calravo.mobile.activity.util.WindowTitle;
import com.calravo.mobile.activity.webservice.WebService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment
{
	/**
	 * Private app preferences, opened in onCreate and used as the source for both deserialized
	 * info objects in onActivityCreated.
	 */
	private SharedPreferences prefs;
	/**
	 * Supplies the device id, customer id and token sent with the push-flag and log requests.
	 */
	private VoipUserInfo voipInfo;
	private SettingsInfo settingsInfo;
	private ListView mListView;
	/**
	 * Description shown under each row, at the same index as the matching title in the adapter;
	 * every addItem or addSectionHeaderItem call is followed by exactly one add here so the two
	 * lists stay the same length.
	 */
	private ArrayList<String> sSettingDesc;
	private MyAdapter mAdapter;
	/**
	 * True while a push-flag change is pending; getCustomView then draws the progress bar instead
	 * of the checkbox for row 9.
	 */
	private boolean isEnabledPushRequest=false;
	/**
	 * True from the tap on the send-report button until the log request finishes or the dialog is
	 * closed; getCustomView then draws row 10 as "sending" and not clickable.
	 */
	private boolean isEnabledLogRequest=false;
	/**
	 * Parent view of the tapped send-report button, set in its click listener; null until the user
	 * taps it, so the log-row result handling depends on that tap having happened first.
	 */
	private ViewGroup viewGroupForLog;
	/**
	 * Parent view of the tapped push checkbox, set in its click listener; every method that walks
	 * it needs that tap to have happened first.
	 */
	private ViewGroup viewGroupForPush;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Opened here rather than in onActivityCreated because onActivityCreated reads
		// settingsInfo and voipInfo from these preferences.
		prefs = getActivity().getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.psip_settings_list, container, false);
		return view;
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		WindowTitle.setChildWindowTitle(getString(R.string.settingsPageTitle));
		// Both objects must be loaded before the rows are built, because the descriptions below
		// and the push checkbox in getCustomView read from settingsInfo.
		settingsInfo = GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, prefs);
		voipInfo = GsonWrapper.retrieveObjectFromPrefs(VoipUserInfo.class, prefs);

		mListView = getView().findViewById(R.id.lstSettingView);
		
		mAdapter = new MyAdapter(getActivity());
		
		sSettingDesc = new ArrayList<String>();
		// The row order fixes the positions that getCustomView and the click switch hard-code: 0
		// General header, 1 recent limit, 2 default number, 3 data network, 4 Call header, 5 call
		// quality, 6 audio, 7 Advanced header, 8 network settings, 9 push, 10 logs, 11 App info
		// header, 12 version, 13 blank footer.
		mAdapter.addSectionHeaderItem(getString(R.string.settingsGeneral));
		sSettingDesc.add("");
		
		mAdapter.addItem(getString(R.string.settingsGenRecent));
		sSettingDesc.add("Show Last "+ settingsInfo.recentLimitAmount);
		
		mAdapter.addItem(getString(R.string.default_number));
		sSettingDesc.add(MainActivity.instance().returnUserDID() + "  ("+MainActivity.instance().returnUserDIDCity()+")");

		mAdapter.addItem(getString(R.string.data_network));
		// A network value of 1 means Wi-Fi plus data; any other value is shown as Wi-Fi only.
		if (settingsInfo.network == 1)
		{
			sSettingDesc.add(getString(R.string.settingsCSWifiData));
		}
		else
		{
			sSettingDesc.add(getString(R.string.settingsCSWifiOnly));
		}
		
		mAdapter.addSectionHeaderItem(getString(R.string.CALL_SETTINGS));
		sSettingDesc.add("");
		mAdapter.addItem(getString(R.string.call_quality));
		// Bandwidth 1 is labelled high band and 2 low band.
		if (settingsInfo.bandwidth == 1)
		{
			sSettingDesc.add(getString(R.string.settingsCQHighBandTitle));
		}
		else if (settingsInfo.bandwidth == 2)
		{
			sSettingDesc.add(getString(R.string.settingsCQLowBandTitle));
		}
		
		mAdapter.addItem(getString(R.string.audio_settings));
		sSettingDesc.add(getString(R.string.audio_settings_desc));
		
		mAdapter.addSectionHeaderItem(getString(R.string.ADVANCED_SETTINGS));
		sSettingDesc.add("");
		mAdapter.addItem(getString(R.string.network_settings));
		sSettingDesc.add("");
		
		mAdapter.addItem(getString(R.string.receive_push_notifications));
		sSettingDesc.add("");
		
		mAdapter.addItem(getString(R.string.logs_report));
		sSettingDesc.add(getString(R.string.logs_report_desc));
		
		mAdapter.addSectionHeaderItem(getString(R.string.APP_INFO));
		sSettingDesc.add("");
		
		mAdapter.addItem(getString(R.string.Version));
		String versionName;
		// getPackageInfo on the app's own package name reads the version; if the lookup fails, a
		// fallback string is shown instead.
		try 
		{
			versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			versionName = getString(R.string.Version_not_found);
			Log.v("Version Name not found." , e.getMessage());
		}
		 sSettingDesc.add(versionName);
		// An empty header row at position 13 ends the list, with an empty description so that it
		// shows only as a separator.
		mAdapter.addSectionHeaderItem("");
		sSettingDesc.add("");
		mListView.setAdapter(mAdapter);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Runs on every resume, so the window menu button comes back each time the user returns to
		// this screen.
		MainActivity.showWindowMenuButton();
	}
	
	/**
	 * send push notification flag to server
	 * @param isEnable Enable push notifications
	 */
	private void enableDisablePushNotification(boolean isEnable)
	{
		try 
		{
			// Swaps the checkbox for the progress bar in the stored row, so the user can't toggle
			// again while the request is pending.
			for (int itemPos=0; itemPos<viewGroupForPush.getChildCount(); itemPos++) 
            {
                View view = viewGroupForPush.getChildAt(itemPos);
                if (view instanceof CheckBox) 
                {
                	view.setVisibility(View.GONE);
                }
                else if (view instanceof ProgressBar) 
                {
                	view.setVisibility(View.VISIBLE);
                }
            }
			// Object.notifyAll may only be called while holding that object's monitor, which is
			// why it sits inside a synchronized block on the same adapter; the same pattern recurs
			// below.
			synchronized (mListView.getAdapter()) 
			{
				mListView.getAdapter().notifyAll();
			}
			
			JSONObject holder = new JSONObject();
            holder.put("enable",isEnable);

			// The fragment passes itself to the request; the JSON body holds only the "enable"
			// flag, and the ids and token go as constructor arguments.
			new WebService.putPushNotificationFlag((MainActivity)getActivity(), this, voipInfo.userdeviceid, voipInfo.customerid , voipInfo.token, isEnable).execute(holder);
		}
		catch(Exception e)
		{
			System.out.println("readJSONFeed "+e.getLocalizedMessage());
		}
	}
	
	/**
	 * Reverses the swap made in enableDisablePushNotification and clears isEnabledPushRequest, so
	 * later rebuilds of row 9 show the checkbox again.
	 */
	public void pushTokenRequestResult(int result)
	{
		for (int itemPos=0; itemPos<viewGroupForPush.getChildCount(); itemPos++) 
        {
            View view = viewGroupForPush.getChildAt(itemPos);
            if (view instanceof CheckBox) 
            {
                view.setVisibility(View.VISIBLE);
            }
            else if (view instanceof ProgressBar) 
            {
                view.setVisibility(View.GONE);
            }
        }
		isEnabledPushRequest=false;
		synchronized (mListView.getAdapter()) 
		{
			mListView.getAdapter().notifyAll();
		}
	}
	
	/**
	 * Result 2 means there was no log text to send and shows the LOG_EMPTY alert. Either way the
	 * button label goes back to "send report", the button becomes clickable again, and the clear
	 * button stays hidden.
	 */
	public void LogRequestResult(int result)
	{
		if(result == 2)
		{
			ShowAlert(SettingsDialogMsgs.LOG_EMPTY);
		}
		for (int itemPos=0; itemPos<viewGroupForLog.getChildCount(); itemPos++) 
        {
            View view = viewGroupForLog.getChildAt(itemPos);
            if (view instanceof TextView && view.getId()==R.id.btnSViewSendReport) 
            {
                ((TextView)view).setText(getString(R.string.send_report));
                view.setClickable(true);
            }
            else if (view instanceof TextView && view.getId()==R.id.btnSViewClear) 
            {
            	view.setVisibility(View.GONE);
            }
        }
		isEnabledLogRequest=false;
		synchronized (mListView.getAdapter()) 
		{
			mListView.getAdapter().notifyAll();
		}
	}
	
	/**
	 * Reads the log file off the UI thread. onPreExecute and onPostExecute run on the UI thread,
	 * which lets them change the stored log row directly.
	 */
	private class sendLogsToServer extends AsyncTask<Void, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			// Marks the send button as in progress and disables it before the file is read, so it
			// can't be tapped twice.
			for (int itemPos=0; itemPos<viewGroupForLog.getChildCount(); itemPos++) 
            {
                View view = viewGroupForLog.getChildAt(itemPos);
                if (view instanceof TextView && view.getId()==R.id.btnSViewSendReport) 
                {
                    ((TextView)view).setText(getString(R.string.SendingReport));
                    view.setClickable(false);
                }
                else if (view instanceof TextView && view.getId()==R.id.btnSViewClear) 
                {
                	view.setVisibility(View.GONE);
                }
            }
			
			synchronized (mListView.getAdapter()) 
			{
				mListView.getAdapter().notifyAll();
			}
		}
		
		@Override
		protected String doInBackground(Void... params)
		{
			return GetLogs();
		}
		
		@Override
		 protected void onPostExecute(String logText)
		 {
			// Empty text means the file was missing, empty or unreadable; that case goes through
			// LogRequestResult(2) rather than posting.
			if(!logText.equals("")&&logText!="")
			{
				try
				{
					// The request body pairs the device id with the joined log lines.
					JSONObject holder = new JSONObject();
					holder.put("deviceid",Utils.getDeviceID(getActivity()));
					holder.put("data",logText);
					
					new WebService.postLogToServer((MainActivity)getActivity(), SettingsFragment.this, voipInfo.customerid, voipInfo.token).execute(holder);
					
				} 
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				LogRequestResult(2);
			}
		 }
	}
	
	/**
	 * Each constant carries the message text that ShowAlert uses as the dialog body. PUSH_ENABLE's
	 * empty text is never shown, because ShowAlert returns before building a dialog for it.
	 */
	public enum SettingsDialogMsgs
	{
		PUSH_DISABLE("Push notifications informs you of incoming and missed calls while Northwind Phone is running in the background. Are you sure you want to disable push notifications?", 0),
		PUSH_ENABLE("", 0),
		LOG_SEND("Would you like to send the application log to Northwind support team?", 1),
		LOG_CLEAR("Would you like to clear the logs report ?", 2),
		LOG_EMPTY("There is nothing to send as your Northwind Phone log is empty.", 3);
		
		private String stringValue;
		SettingsDialogMsgs(String toString, int value) 
		{
			stringValue = toString;
		}
		
		@Override
		public String toString() 
		{
			return stringValue;
		}
	}
	
	/**
	 * show alert dialog for different actions
	 * @param msgType SettingsDialogMsgs enum
	 */
	void ShowAlert(SettingsDialogMsgs msgType)
	{
		String title = "Northwind Phone";
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());		
		
		// Enabling needs no confirmation: the current checkbox state goes straight to the server.
		if (msgType == SettingsDialogMsgs.PUSH_ENABLE)
		{
			boolean isChecked = false;
			for (int itemPos=0; itemPos<viewGroupForPush.getChildCount(); itemPos++) 
            {
                View view = viewGroupForPush.getChildAt(itemPos);
                if (view instanceof CheckBox) 
                {
                    isChecked = ((CheckBox)view).isChecked(); 
                }
            }
			synchronized (mListView.getAdapter()) 
			{
				mListView.getAdapter().notifyAll();
			}
			enableDisablePushNotification(isChecked);
			return;
		}
		else if (msgType == SettingsDialogMsgs.PUSH_DISABLE)
		{
			
			builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					boolean isChecked = false;
					for (int itemPos=0; itemPos<viewGroupForPush.getChildCount(); itemPos++) 
	                {
	                    View view = viewGroupForPush.getChildAt(itemPos);
	                    if (view instanceof CheckBox) 
	                    {
	                        isChecked = ((CheckBox)view).isChecked(); 
	                    }
	                }
					synchronized (mListView.getAdapter()) 
					{
						mListView.getAdapter().notifyAll();
					}
					enableDisablePushNotification(isChecked);
					dialog.dismiss(); 				
				}
			});
			builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					isEnabledPushRequest=false;
					for (int itemPos=0; itemPos<viewGroupForPush.getChildCount(); itemPos++) 
	                {
	                    View view = viewGroupForPush.getChildAt(itemPos);
	                    if (view instanceof CheckBox) 
	                    {
	                    	((CheckBox)view).setChecked(true);
	                    }
	                }
					dialog.dismiss();
				}
			});
		}
		else if (msgType == SettingsDialogMsgs.LOG_SEND)
		{
			
			builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					new sendLogsToServer().execute();
					dialog.dismiss(); 				
				}
			});
			builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					isEnabledLogRequest=false;
					dialog.dismiss();
				}
			});
		}
		else if (msgType == SettingsDialogMsgs.LOG_CLEAR)
		{
			
			builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					DeleteLogs();
					dialog.dismiss(); 				
				}
			});
			builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
		}
		// LOG_EMPTY and any other type without a branch above reach here with no buttons set and
		// show only the message.
		builder.setTitle(title).setMessage(msgType.toString()).show();
	}
	
	/**
	 * delete log file
	 */
	public static void DeleteLogs()
	{
		// The path has no leading slash, so Java resolves it against the process working
		// directory; GetLogs reads the same path.
		File file = new File("sdcard/yappLogFile.txt");
		if(file.exists())
		{
			file.delete();
		}
	}
	
	/**
	 * return log data
	 * @return log data
	 */
	public static String GetLogs()
	{
		ArrayList<String> arrayList = new ArrayList<String>();
		String fBody = "";
		BufferedReader br;

		File file = new File("sdcard/yappLogFile.txt");
		  if(file.exists())
		  {
			    try 
			    {
			    	br = new BufferedReader(new FileReader(file));
				    String line;
	
				    while ((line = br.readLine()) != null) 
				    {
				    	if (arrayList.size() > 1500)
				    	{
				    		arrayList.remove(0);
				    	}
				    	
				    	arrayList.add(line + "<br/>");
				    }
				    br.close();
				    
				    StringBuilder sb = new StringBuilder(); 
				    
				    for(String s : arrayList)
				    {
				    	sb.append(s);
				    }
				    
				    fBody = sb.toString();
			    } 
			    catch (IOException e) 
			    {
			        Log.e("", e.getLocalizedMessage());
			    }
		  }
		  else
		  {
			  try
			  {
				  file.createNewFile();
			  }
			  catch(IOException e)
			  {
				  fBody = e.getLocalizedMessage();
			  }
		  }
		return fBody;
	}
	
	
	/**
	 * custom adapter for settings lisview
	 *
	 */
	public class MyAdapter extends BaseAdapter 
	{
		/**
		 * Row titles by position; sectionHeader holds the positions that are headers and is filled
		 * as addSectionHeaderItem appends them.
		 */
		private ArrayList<String> mData = new ArrayList<String>();
		private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();
		private LayoutInflater mInflater;

		private static final int TYPE_ITEM = 0;
		private static final int TYPE_SEPARATOR = 1;

		ViewHolder holder = null ; 

		public MyAdapter(Context context) 
		{
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
	    public View getDropDownView(int position, View convertView, ViewGroup parent) 
	    {
	        return getCustomView(position, convertView, parent);
	    }
		    
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			return getCustomView(position, convertView, parent);
		}
		
		 public void addItem(final String item) 
		 {
			 mData.add(item);
			 notifyDataSetChanged();
		 }

		 public void addSectionHeaderItem(final String item) 
		 {
			 mData.add(item);
			 sectionHeader.add(mData.size() - 1);
			 notifyDataSetChanged();
		 }

		 @Override
		 public int getItemViewType(int position) 
		 {
			 // A position is a header only if it was added through addSectionHeaderItem, which
			 // chooses between the two layouts in getCustomView.
			 return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
		 }

		 @Override
		 public int getViewTypeCount() 
		 {
			 // Matches the two type constants, which ListView needs so that it keeps separate
			 // recycle pools for headers and items.
			 return 2;
		 }

		 @Override
		 public int getCount() 
		 {
			 return mData.size();
		 }

		 @Override
		 public String getItem(int position) 
		 {
			 return mData.get(position);
		 }

		 @Override
		 public long getItemId(int position) 
		 {
			 // Positions double as ids because rows are only ever appended.
			 return position;
		 }

	    /**
	     * view holder for settings list
	     *
	     */
	    private class ViewHolder
	    {
	    	TextView itemTitle;
	    	TextView itemDesc;
	    	CheckBox itemCheck;
	    	ProgressBar itemProgressBar;
	    	TextView btnSViewSendReport;
	    	TextView btnSViewClear;
	    }

	    /**
	     * 
	     * @param position 
	     * @param convertView
	     * @param parent
	     * @return return view for list item according to view type passed
	     */
	    public View getCustomView(final int position, View convertView, ViewGroup parent) 
	    {
	    	final int rowType = getItemViewType(position);
	    	View rowview = null;
            // A new row is inflated on every call, so controls, listeners and busy state are
            // rebuilt each time from the current flags and settingsInfo.
            rowview = mInflater.inflate(rowType==TYPE_ITEM ?R.layout.psip_settings_list_item : R.layout.psip_settings_list_item_header , null);
			
			ViewHolder holder = new ViewHolder();  
			holder.itemTitle = rowview.findViewById(R.id.txtSViewItem);
			holder.itemDesc = rowview.findViewById(R.id.txtSViewDesc);
			rowview.setTag(position);				 
				
			holder.itemTitle.setText(mData.get(position));
			// An empty description hides the second line, which is how header rows and rows such
			// as network settings show only a title.
			if(sSettingDesc.get(position).equalsIgnoreCase(""))
			{
				holder.itemDesc.setVisibility(View.GONE);
			}
			else
			{
				holder.itemDesc.setText(sSettingDesc.get(position));
			}
			
			// Row 9 is the push row. While a request is pending it shows only the progress bar;
			// otherwise it shows the checkbox, set from settingsInfo.pushNotificationStatus.
			if (position == 9)
			{
				if(isEnabledPushRequest==true)
				{
					holder.itemProgressBar = rowview.findViewById(R.id.progressSViewItem);
					holder.itemProgressBar.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.itemCheck = rowview.findViewById(R.id.checkSViewItem);
					holder.itemCheck.setVisibility(View.VISIBLE);
					holder.itemCheck.setChecked(settingsInfo.pushNotificationStatus);
					holder.itemCheck.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Stores this row's parent so that ShowAlert,
							// enableDisablePushNotification and pushTokenRequestResult can find
							// the checkbox and progress bar later. The click has already toggled
							// the box, so a checked state means the user is turning push on.
							viewGroupForPush = (ViewGroup)v.getParent();
							isEnabledPushRequest=true;
							boolean isChecked = false;
							for (int itemPos=0; itemPos<viewGroupForPush.getChildCount(); itemPos++) 
			                {
			                    View view = viewGroupForPush.getChildAt(itemPos);
			                    if (view instanceof CheckBox) 
			                    {
			                        isChecked = ((CheckBox)view).isChecked(); 
			                    }
			                }
							if (isChecked)
							{
								ShowAlert(SettingsDialogMsgs.PUSH_ENABLE);								
							}
							else
							{
								ShowAlert(SettingsDialogMsgs.PUSH_DISABLE);
							}
						}
					});
				}
			}
			else if (position == 10)
			{
				holder.btnSViewSendReport = rowview.findViewById(R.id.btnSViewSendReport);
				holder.btnSViewClear = rowview.findViewById(R.id.btnSViewClear);
				if(isEnabledLogRequest==true)
				{
					holder.btnSViewSendReport.setVisibility(View.VISIBLE);
					holder.btnSViewSendReport.setText(getString(R.string.SendingReport));
					holder.btnSViewSendReport.setClickable(false);
					holder.btnSViewClear.setVisibility(View.GONE);
				}
				else
				{
					holder.btnSViewSendReport.setVisibility(View.VISIBLE);
					holder.btnSViewClear.setVisibility(View.GONE);
					holder.btnSViewSendReport.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Stores the parent for sendLogsToServer and LogRequestResult, and
							// sets the flag before the dialog opens.
							viewGroupForLog = (ViewGroup)v.getParent();
							isEnabledLogRequest=true;
							ShowAlert(SettingsDialogMsgs.LOG_SEND);
						}
					});
					holder.btnSViewClear.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							ShowAlert(SettingsDialogMsgs.LOG_CLEAR);
						}
					});
				}
			}
			
			rowview.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v) 
				{
					// Headers (0, 4, 7, 11) and the inline-control rows (9, 10) ignore taps. Each
					// navigating case sets MainActivity.currentPage before switching, and only
					// when MainActivity exists.
					switch (position) 
					{
						case 0:
							break;
						case 1:
							{
								if (MainActivity.isInstanciated())
								{
									MainActivity.currentPage = getString(R.string.settingsGenRecent);
									MainActivity.instance().switchContentWithLeftAnimation(new RecentCallsFragment());  
								}
							}
							break;
						case 2:
							{
								if (MainActivity.isInstanciated())
								{
									MainActivity.currentPage = getString(R.string.settingsDefNum);
									MainActivity.instance().switchContentWithLeftAnimation(new DefaultNumberFragment());  
								}
							}
							break;
						case 3:
							{
								if (MainActivity.isInstanciated())
								{
									MainActivity.currentPage = getString(R.string.settingsConnection);
									MainActivity.instance().switchContentWithLeftAnimation(new DataNetworkFragment());  
								}
							}
							break;
						case 4:
							break;
						case 5:
							{
								if (MainActivity.isInstanciated())
								{
									MainActivity.currentPage = getString(R.string.settingsCallQ);
									MainActivity.instance().switchContentWithLeftAnimation(new CallQualityFragment());  
								}
							}
							break;
						case 6:
							{
								if (MainActivity.isInstanciated())
								{
									MainActivity.currentPage = getString(R.string.audio_settings);
									MainActivity.instance().switchContentWithLeftAnimation(new AudioSettings());  
								}
							}
							break;
						case 7:
							break;
						case 8:
							{
								if (MainActivity.isInstanciated())
								{
									MainActivity.currentPage = getString(R.string.network_settings);
									MainActivity.instance().switchContentWithLeftAnimation(new NetworkSettings());  
								}
							}
							break;
						case 9:
							break;
						case 10:
							break;
						case 11:
							break;
						default:
							break;
					}
				}
		   });		                
		return rowview;
	}
	}
}
