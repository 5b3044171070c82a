/*
 * Shows a single drawable as one full-screen slideshow page, and opens an external web page when
 * two particular drawables are tapped. newInstance records the drawable id both in the field and
 * in the arguments bundle. onCreate reads the id back from the bundle, so it survives when the
 * system recreates the fragment through its no-argument constructor and the field starts at zero.
 */
package com.calravo.mobile.activity.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calravo.mobile.activity.R;

public class SlideshowFragment extends Fragment {
	
	int imageResourceId;
	
    /**
     * Use this factory rather than the constructor: onCreate depends on the arguments bundle it
     * sets.
     */
    public static SlideshowFragment newInstance(int imageResourceId) {
    	SlideshowFragment fragment = new SlideshowFragment();
    	fragment.imageResourceId = imageResourceId;
    	Bundle args = new Bundle();
    	args.putInt("imageResourceId", imageResourceId);
    	fragment.setArguments(args);
    	
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		//This method is called to create your fragment. You can use this to initialize the important components of your fragment.
        super.onCreate(savedInstanceState);
        // getArguments() returns null for an instance that was not built through newInstance, and
        // this line would then throw.
        imageResourceId = getArguments().getInt("imageResourceId");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	ImageView image = new ImageView(getActivity());
        image.setImageResource(imageResourceId);
        // FIT_XY stretches the image to fill the whole page and ignores its aspect ratio.
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        
        RelativeLayout r = new RelativeLayout(getActivity());
        r.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The listener sits on the whole container, so a tap anywhere on the page counts; for any
        // drawable other than the two checked here the tap does nothing.
        r.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (imageResourceId == R.drawable.slider_1) {
					String url = "https://twitter.com/examplebrand";
					// ACTION_VIEW with an https URI lets the system choose a browser or a matching
					// app to handle it.
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				} else if (imageResourceId == R.drawable.slider_2) {
					String url = "https://www.facebook.com/ExampleBrand";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
			}
        });
        r.addView(image, p);
        return r;
    }
}
