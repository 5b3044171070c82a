/*
 * Shows the voicemail screen. It sets the child window title, inflates the voicemail layout,
 * writes a fixed message-count sentence into the number label, and attaches click listeners to the
 * check and upgrade buttons before returning the inflated view.
 */
package com.calravo.mobile.activity.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.util.WindowTitle;

public class VoicemailFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
		//This method is called to create your fragment. You can use this to initialize the important components of your fragment.
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        WindowTitle.setChildWindowTitle(getString(R.string.voicePageTitle));
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        View layoutView = inflater.inflate(R.layout.psip_voicemail, container, false);

        TextView voiceNum = layoutView.findViewById(R.id.txtVoicemailNum); 
        Button checkVoice = layoutView.findViewById(R.id.btnCheckVoice);
        Button upgradePremium = layoutView.findViewById(R.id.btnUpgradePre);

        // The text is a constant literal; nothing in this class reads a voicemail count.
        voiceNum.setText("You Have 1 New Voice Message");
        checkVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vi) {

            }
        });

        upgradePremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vi) {

            }
        });

        return layoutView;
    }

}
