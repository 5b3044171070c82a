/*
 * Shows the voicemail settings screen: a toggle that enables or disables an email field, and a
 * save button that copies the typed address into an instance field and confirms it with a toast.
 * The toggle's checked state drives both whether the field is enabled and which background it
 * uses. Each time the view is rebuilt, the field is refilled from the last saved value, so the
 * address lasts only as long as this fragment instance.
 */
package com.calravo.mobile.activity.fragments.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.util.WindowTitle;

public class VoiceSettingsFragment extends Fragment {
	
	ToggleButton sendVoicemail;
	EditText voiceEmail;
	Button saveEmail;
	
	/**
	 * Starts empty so the first view shows the layout's own text; after a save it holds the last
	 * submitted address, which may itself be empty.
	 */
	String savedVoiceEmail = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.psip_settings_voicemail,
				container, false);

		WindowTitle.setChildWindowTitle(getString(R.string.settingsVoice));

		sendVoicemail = view.findViewById(R.id.togVoicemail);
		voiceEmail = view.findViewById(R.id.edtVoiceEmail);
		saveEmail = view.findViewById(R.id.btnSaveVoiceEmail);

		// Restores the saved address into a freshly inflated view, because the save handler clears
		// the field after saving.
		if (!savedVoiceEmail.isEmpty()) {
			voiceEmail.setText(savedVoiceEmail);
		}

		// Matches the field to the toggle's initial state from the layout; the listener below only
		// reacts to later changes.
		if (sendVoicemail.isChecked()) {
			voiceEmail.setEnabled(true);
			voiceEmail.setBackgroundResource(R.drawable.rounded_edittext);
		} else {
			voiceEmail.setEnabled(false);
			voiceEmail
					.setBackgroundResource(R.drawable.rounded_edittext_disabled);
		}

		sendVoicemail
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							voiceEmail.setEnabled(true);
							voiceEmail
									.setBackgroundResource(R.drawable.rounded_edittext);
						} else {
							voiceEmail.setEnabled(false);
							voiceEmail
									.setBackgroundResource(R.drawable.rounded_edittext_disabled);
						}
					}
				});

		saveEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Captures the text before it is cleared below, so the toast and a later view
				// rebuild both see the submitted value.
				savedVoiceEmail = voiceEmail.getText().toString();
				Toast.makeText(
						getActivity(), "Your email has been saved. "
								+ savedVoiceEmail, Toast.LENGTH_SHORT).show();
				// Clears the field only when it has text; an empty save still shows the toast and
				// stores an empty string.
				if (voiceEmail.length() > 0) {
					voiceEmail.getText().clear();
				}
			}
		});

		return view;
	}
}
