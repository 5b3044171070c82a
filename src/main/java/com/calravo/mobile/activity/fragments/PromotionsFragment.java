/*
 * Shows the promotions screen. When its view is created, it sets the child window title and
 * inflates the promotions layout. It passes that layout to OnScreenTouch.setupUI along with the
 * host activity, then attaches click listeners to the promo-code submit button and the two share
 * buttons.
 */
package com.calravo.mobile.activity.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.util.OnScreenTouch;
import com.calravo.mobile.activity.util.WindowTitle;

public class PromotionsFragment extends Fragment {

	@Override
    public void onCreate(Bundle savedInstanceState) {
		//This method is called to create your fragment. You can use this to initialize the important components of your fragment.
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        WindowTitle.setChildWindowTitle(getString(R.string.promoPageTitle));
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching it here as well would add it twice.
        View layoutView = inflater.inflate(R.layout.psip_promotions, container, false);
        // setupUI runs before the listeners below are attached, on the same inflated tree that
        // this method returns.
        OnScreenTouch.setupUI(layoutView, getActivity());

        // Declared final so the anonymous submit listener can read the field when it is clicked.
        final EditText promoCode = layoutView.findViewById(R.id.edtEnterPromo);
        Button submitPromo = layoutView.findViewById(R.id.btnPromoSubmit);
        Button shareTwitter = layoutView.findViewById(R.id.btnShareTwit);
        Button shareFacebook = layoutView.findViewById(R.id.btnShareFace);

        submitPromo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vi) {
                promoCode.getText().toString();
            }
        });

        shareTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vi) {
            }
        });

        shareFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vi) {
            }
        });

        return layoutView;
    }
}
