/*
 * Shows a fixed FAQ list whose questions and answers come from string array resources, with the
 * answer set chosen by the customer type stored in saved settings. onCreateView loads both arrays
 * and hands them to the inner BaseAdapter, which pairs them by position, one pair per row. Row
 * styling depends on the position: row 0 shows a top header, index 9 shows two extra bullet lines,
 * and index 10 shows a footer and turns its answer into a bold, underlined tap target that opens
 * an email chooser. Every row is disabled, so the list itself reacts to no taps.
 */
package com.calravo.mobile.activity.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.helper.SettingsInfo;
import com.calravo.mobile.activity.util.GsonWrapper;
import com.calravo.mobile.activity.util.WindowTitle;

public class FAQSupportFragment extends Fragment {
	/**
	 * Filled in onCreateView from resources; these fields are what the adapter receives.
	 */
	String[] faqQuestions;
	String[] faqAnswers;
	
	private ListView mListView;
	private MyAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is set in onCreate, before the view is inflated, so it is in place when the
        // page first appears.
        WindowTitle.setChildWindowTitle(getString(R.string.faqPageTitle));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	View view = inflater.inflate(R.layout.psip_faq, container, false);
    	
        mListView = view.findViewById(R.id.lstSettingView);

		faqQuestions = getResources().getStringArray(R.array.faq_list_questions);
		
		// Settings are read back from the activity's shared preferences as a JSON-mapped object.
		// Only Postpaid gets the postpaid answers; every other customer type falls through to the
		// prepaid array.
		SettingsInfo settingsInfo = GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, MainActivity.prefs);
		if (settingsInfo.getCustomerType() == SettingsInfo.CustomerType.Postpaid) {
			faqAnswers = getResources().getStringArray(R.array.faq_list_answers_postpaid);
		} else {
			faqAnswers = getResources().getStringArray(R.array.faq_list_answers_prepaid);
		}
		
		// The adapter reads answers[position] for every row that questions yields, so the answer
		// array needs at least as many entries as the question array or a row throws
		// ArrayIndexOutOfBoundsException.
		mAdapter = new MyAdapter(getActivity(), faqQuestions, faqAnswers);
		mListView.setAdapter(mAdapter);

    	return view;
    }
    
    public class MyAdapter extends BaseAdapter {
    	Context mContext;
    	private LayoutInflater mInflater;
    	private String[] questions;
    	private String[] answers;

        /**
         * The context is only used here to fetch the layout inflater and is kept in mContext.
         */
        public MyAdapter(Context context, String[] questions, String[] answers) {
        	mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	this.questions = questions;
        	this.answers = answers;
        	mContext = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to reinflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.psip_faq_list_row, parent, false);

                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.FAQTop = convertView.findViewById(R.id.FAQTop);
                holder.FAQBottom = convertView.findViewById(R.id.FAQBottom);
                holder.FAQque = convertView.findViewById(R.id.FAQque);
                holder.FAQans = convertView.findViewById(R.id.FAQans);
                holder.FAQansBullet1 = convertView.findViewById(R.id.FAQansBullet1);
                holder.FAQansBullet2 = convertView.findViewById(R.id.FAQansBullet2);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder) convertView.getTag();
            }
            
            // Rows are recycled, so any bold or underline that index 10 applied is cleared first.
            // The underline flag is set and then all paint flags are reset to 0, which leaves a
            // normal, plain answer before the position checks below.
            holder.FAQans.setTypeface(null, Typeface.NORMAL);
            holder.FAQans.setPaintFlags(holder.FAQans.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            holder.FAQans.setPaintFlags(0);
            
			// Only the first row shows the header view; others hide it so a recycled first row
			// does not leave a stray header.
			if (position == 0) {
				holder.FAQTop.setVisibility(View.VISIBLE);
			} else {
				holder.FAQTop.setVisibility(View.GONE);
			}
			
			// The bullet views are shown only on index 9 and are set to GONE everywhere else, so
			// they take up no space in other rows.
			if (position == 9) {
				holder.FAQansBullet1.setVisibility(View.VISIBLE);
				holder.FAQansBullet1.setText(getResources().getString(R.string.faqPageListBullet1));
				
				holder.FAQansBullet2.setVisibility(View.VISIBLE);
				holder.FAQansBullet2.setText(getResources().getString(R.string.faqPageListBullet2));
			} else {
				holder.FAQansBullet1.setVisibility(View.GONE);
				holder.FAQansBullet2.setVisibility(View.GONE);
			}
			
			// Index 10 is the only row with a footer and a clickable answer, styled bold and
			// underlined to look like a link.
			if (position == 10) {
				holder.FAQBottom.setVisibility(View.VISIBLE);
				holder.FAQans.setTypeface(null, Typeface.BOLD);
				holder.FAQans.setPaintFlags(holder.FAQans.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				
				// The listener sits on the answer TextView rather than the row, so it still fires
				// although isEnabled returns false for every position.
				holder.FAQans.setOnClickListener(new View.OnClickListener() {    
				    @Override
				    public void onClick(View v){
				    	// ACTION_SEND with the message/rfc822 type narrows the chooser to apps
				    	// that handle email, with the recipient passed in EXTRA_EMAIL.
				    	Intent i = new Intent(Intent.ACTION_SEND);
				    	i.setType("message/rfc822");
				    	i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"support@mail.example"});
						startActivity(Intent.createChooser(i, "Send email")); 
					}
				});
				
			} else {
				holder.FAQBottom.setVisibility(View.GONE);
				// Clearing the listener stops a recycled index-10 view from keeping its email
				// action on another row.
				holder.FAQans.setOnClickListener(null);
			}
            
            holder.FAQque.setText(questions[position]);
            holder.FAQans.setText(answers[position]);
            convertView.setClickable(false);

            return convertView;
        }

        private class ViewHolder {
            TextView FAQBottom;
            TextView FAQTop;
            TextView FAQque;
            TextView FAQans;
            TextView FAQansBullet1;
            TextView FAQansBullet2;
        }

        @Override
        public int getCount() {
            // The row count follows the question array alone; answers are not checked against it.
            return questions.length;
        }

        @Override
        public String getItem(int position) {
            return questions[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
		public boolean isEnabled(int position) {
			// Returning false for all positions gives no selection highlight and no item clicks on
			// any row.
			return false;
		}
    }
}
