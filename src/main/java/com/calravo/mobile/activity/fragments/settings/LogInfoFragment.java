/*
 * Shows the start of a text log file in sdcard storage and lets the user clear it, reload it or
 * send it by email. Each load runs updateLogInfo, an AsyncTask that reads the file off the main
 * thread behind a progress dialog. The text it reads goes into both the TextView and logInfoText.
 * The email actions send logInfoText, so they carry whatever the last finished load showed.
 */
package com.calravo.mobile.activity.fragments.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.util.WindowTitle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class LogInfoFragment extends Fragment {
	TextView logInfo;
	Button clearLog;
	Button refreshLog;
	Button emailLog;
	
	/**
	 * Set only in onPostExecute; when the log is empty it holds the placeholder message.
	 */
	String logInfoText;

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.psip_settings_log_info, container,false);
		WindowTitle.setChildWindowTitle("Log Info");

		logInfo = v.findViewById(R.id.txtSLogInfo);
		clearLog = v.findViewById(R.id.btnSLogInfo);
		clearLog.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// The reader in doInBackground uses the same relative path string, so both must
				// change together.
				File fd = new File ("sdcard/yappLogFile.txt");
				if (fd.exists()) {
					fd.delete();
				}
				// Reloading after the delete makes the reader create a new empty file and show the
				// placeholder text.
				new updateLogInfo().execute();
			}
	    	
	    });

		refreshLog = v.findViewById(R.id.btnSRefreshLog);
		refreshLog.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
				new updateLogInfo().execute();
			}
	    	
	    });

		emailLog = v.findViewById(R.id.btnSEmailLog);
		emailLog.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
			    // The last entry is a choice, not an address; the index check below relies on it
			    // staying last.
			    final String[] emails = {"log.recipient1@mail.example", "log.recipient2@mail.example", "log.recipient3@mail.example", "Other"};
			    new AlertDialog.Builder(getActivity()).setTitle("Email").setItems(emails, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	// The last entry lets the user type an address
			        	if (which == emails.length-1) {
			        		final EditText input = new EditText(getActivity());
			        		new AlertDialog.Builder(getActivity()).setTitle("Email").setMessage("Please enter email").setView(input)
			        				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			        				     public void onClick(DialogInterface dialog, int whichButton) {
			        				          Editable value = input.getText();
			        						Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			        						intent.putExtra(Intent.EXTRA_EMAIL, new String[]{value.toString()});
			        						intent.putExtra(Intent.EXTRA_SUBJECT, "YApp Mobile Log Info");
			        						intent.putExtra(Intent.EXTRA_TEXT, logInfoText);
			        						intent.setType("message/rfc822");
			        						// The message/rfc822 type asks for apps that handle
			        						// email messages, and the chooser lets the user pick
			        						// one.
			        						startActivity(Intent.createChooser(intent, "smtp.gmail.com" ));
			        				         }
			        				     }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			        				     	public void onClick(DialogInterface dialog, int whichButton) {}
			        				     	}).show();
			        	} else {
			        		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emails[which]});
							intent.putExtra(Intent.EXTRA_SUBJECT, "YApp Mobile Log Info");
							intent.putExtra(Intent.EXTRA_TEXT, logInfoText);
							intent.setType("message/rfc822");
							startActivity(Intent.createChooser(intent, "smtp.gmail.com" ));
			        	}
			        }
			    }).show();
			}
	    	
	    });

		// The log is loaded as soon as the view is built.
		new updateLogInfo().execute();
		return v;
	}

	
	private class updateLogInfo extends AsyncTask<Void, Void, String> {
		Dialog dialog;

		@Override
		protected void onPreExecute() {
		    // The progress dialog can't be cancelled and stays up until onPostExecute dismisses
		    // it.
		    dialog = ProgressDialog.show(getActivity(), "Reading", "Retrieving log file");
		    dialog.setCancelable(false);
		    dialog.show();
		}
		
		@Override
		protected String doInBackground( Void...voids ) {
        	String line;
			
			File fd = new File ("sdcard/yappLogFile.txt");
			if (fd.exists()) {
	            try {
	            	BufferedReader br = new BufferedReader(new FileReader(fd));
	            	int lineCounter = 0;
	            	final StringBuilder sb = new StringBuilder();
	            	// readLine runs before the count check, so at most 101 lines are kept. Counts
	            	// 0 through 100 pass; at 101 one more line is read and dropped.
	            	while ((line = br.readLine()) != null && lineCounter <= 100) {
	            		sb.append(line);
	            		sb.append('\n');
	            		lineCounter++;
	            	}
	            	br.close();
	            	line = sb.toString();
				} catch (IOException e) {
					// A read failure shows the exception message in place of the log.
					line = e.getLocalizedMessage();
				}
			} else {
				try {
					// A missing file is created empty and reported as empty text, which
					// onPostExecute turns into the placeholder.
					fd.createNewFile();
					line = "";
				} catch (IOException e) {
					line = e.getLocalizedMessage();
				}
			}
			return line;
		}

		@Override
		protected void onPostExecute( String result ) {
			if(dialog!=null)
				dialog.dismiss();
			// Empty text shows the placeholder, which also becomes the text the email actions
			// send.
			if (result.isEmpty()) {
				logInfoText = "No Log Information available";
				logInfo.setText("No Log Information available");
			} else {
				logInfoText = result;
				logInfo.setText(result);
			}
		}
	}
}
