/*
 * Lists the account's balances. It loads BalanceTransInfo entries from MainActivity.prefs through
 * GsonWrapper, removes entries whose expiry time has passed, moves an entry with no expiry date to
 * the top, and binds the list to a TransactionSectionAdapter. Pull-to-refresh asks MainActivity to
 * call the balance API, and updateBalances later stops the spinner and rebuilds the list from
 * prefs. Tapping a row opens a BalanceSubviewFragment for that entry. The adapter and the row
 * click handler read the same transactions list, so sortTransactions has to run before each
 * adapter is built.
 */
package com.calravo.mobile.activity.fragments.balance;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.SipManager;
import com.calravo.mobile.activity.helper.BalanceTransInfo;
import com.calravo.mobile.activity.helper.TopupPurchase;
import com.calravo.mobile.activity.util.GsonWrapper;
import com.calravo.mobile.activity.util.WindowTitle;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class BalanceSectionFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * The adapter receives this list object, so removals made by sortTransactions must finish
	 * before the adapter is constructed.
	 */
	List<BalanceTransInfo> transactions;
	private TransactionSectionAdapter tSAdapter;
	private View rootView;
	private SwipeRefreshLayout swipeRefreshLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WindowTitle.setChildWindowTitle(getString(R.string.balancePageTitle));
		MainActivity.window_balance_refresh.setVisibility(View.VISIBLE);


		rootView = inflater.inflate(R.layout.psip_balance_section, container, false);

		// checkBalanceAll is called only when a MainActivity instance exists, so the screen can
		// still open without one.
		if(MainActivity.isInstanciated()) {
			MainActivity.instance().checkBalanceAll();
		}

		swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setOnRefreshListener(this);
		// All four colours are the same, so the refresh spinner never changes colour.
		swipeRefreshLayout.setColorSchemeResources(R.color.YakBlue, R.color.YakBlue, R.color.YakBlue, R.color.YakBlue);

		Type type = new TypeToken<List<BalanceTransInfo>>() {}.getType();
		transactions = (List) GsonWrapper.retrieveArrayObjectFromPrefs(BalanceTransInfo.class, type, MainActivity.prefs);

		sortTransactions();

		// The id argument fills ArrayAdapter's resource slot, but getView is overridden and
		// inflates its own row layout, so ArrayAdapter never inflates from that id.
		tSAdapter = new TransactionSectionAdapter(getActivity(), R.id.txtLIBalDate, transactions);
		setListAdapter(tSAdapter);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Change OnRefresh be enabled or not.
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			/* Pull-to-refresh is enabled only while the first item of the
			* list is the first visible one.*/
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				 // getChildAt(0) is read below, so the guard skips any scroll callback that
				 // arrives while the list has no child views.
				 if (getListView() != null && getListView().getChildCount() > 0) {

			            boolean firstItemVisible = getListView().getFirstVisiblePosition() == 0;
			            boolean topOfFirstItemVisible = getListView().getChildAt(0).getTop() == 0;

			            if (firstItemVisible) {
			            	swipeRefreshLayout.setEnabled(true);
			            } else {
							swipeRefreshLayout.setEnabled(false);
						}
			        }
			}
		});
	}

	private class TransactionSectionAdapter extends ArrayAdapter<BalanceTransInfo> {
		public TransactionSectionAdapter(Context context, int textViewResourceId, List<BalanceTransInfo> transactions) {
			super(context, textViewResourceId, transactions);
		}

		/**
		 * The input pattern has no zone field, so expiry strings are parsed in the device's
		 * default time zone.
		 */
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
		SimpleDateFormat localDateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
		/**
		 * A single holder field is shared by all getView calls and reassigned on each one, so it
		 * only holds the current row's views.
		 */
		ViewHolder holder = null;

		private class ViewHolder {
			ImageView itemIcon;
			TextView itemAmount;
			TextView itemDesc;
			TextView itemDetails;
		}

		@SuppressLint("NewApi")
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// The listener and holder are set up once, when a row is inflated. Recycled rows keep
			// both, and the click handler looks up the row's list position at click time, so a
			// reused row still opens the transaction it currently shows.
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = getActivity().getLayoutInflater();
				row = inflater.inflate(R.layout.psip_balance_list_header, parent, false);

				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(MainActivity.isInstanciated()) {
							MainActivity.instance().switchContentWithLeftAnimation(new BalanceSubviewFragment(transactions.get(getListView().getPositionForView(v))));
						}
					}
				});

				holder.itemIcon = row.findViewById(R.id.imgLHBalIcon);
				holder.itemDesc = row.findViewById(R.id.txtLHBalDesc);
				holder.itemDetails = row.findViewById(R.id.txtLHBalDetails);
				holder.itemAmount = row.findViewById(R.id.txtLHBalAmount);
				row.setTag(holder);
			} else {
				holder = (ViewHolder)row.getTag();
			}

			holder.itemDesc.setText(transactions.get(position).name);

			String currency = "";
			// Seconds are split into whole minutes and seconds, and any fraction is dropped. For
			// example, 125 gives "2min 5s", 60 gives "1min ", and 0 gives an empty string.
			if (transactions.get(position).currency.equalsIgnoreCase("seconds")) {
				double totalSeconds = transactions.get(position).amount;
				int minutes = (int) (totalSeconds/60.0);
				int seconds = (int) (totalSeconds%60.0);
				if (minutes != 0) {
					currency += minutes+"min ";
				} if (seconds != 0) {
					currency += seconds+"s";
				}
			} else if (transactions.get(position).currency.equalsIgnoreCase("dollars")) {
				// Uses the default-locale currency format but forces a "-symbol" prefix with no
				// suffix for negatives, so in a US locale -5 renders as "-$5.00" rather than in
				// the locale's own negative style.
				DecimalFormat formatter = (DecimalFormat)NumberFormat.getCurrencyInstance();
				String symbol = formatter.getCurrency().getSymbol();
				formatter.setNegativePrefix("-"+symbol);
				formatter.setNegativeSuffix("");
				currency = formatter.format(transactions.get(position).amount);
			} else if (transactions.get(position).currency.equalsIgnoreCase("sms")) {
				// No amount is shown for SMS balances
			}
			// A currency other than the three checked leaves the amount text empty.
			holder.itemAmount.setText(currency);

			// Reset to visible on every call because a recycled row may still be GONE from the
			// entry it showed before.
			holder.itemDetails.setVisibility(View.VISIBLE);
			// An entry with no expiry date gets the main icon, and its details line shows a
			// pending purchase only while a TopupPurchase is stored in prefs.
			if (transactions.get(position).expiryDate.isEmpty()) {
				holder.itemIcon.setImageResource(R.drawable.balance_section_main);
				
				TopupPurchase purchase = (TopupPurchase) GsonWrapper.retrieveObjectFromPrefs(TopupPurchase.class, MainActivity.prefs);
				if (purchase != null) {	
					holder.itemDetails.setText("Pending Purchase...");
				}
				else {
					holder.itemDetails.setVisibility(View.GONE);
				}
			} else {
				holder.itemIcon.setImageResource(R.drawable.balance_section_secondary);
				try {
					Date transDate = simpleDateFormat.parse(transactions.get(position).expiryDate);
					localDateFormat.setTimeZone(TimeZone.getDefault());
					holder.itemDetails.setText("Expiry on: "+localDateFormat.format(transDate));
				} catch (ParseException e) {
					e.printStackTrace();
					holder.itemDetails.setText(transactions.get(position).expiryDate);
				}
			}
			return row;
		}
	}

	/**
	 * Reorders the list in place and does nothing when it is null. Entries that fail to parse are
	 * kept where they are.
	 */
	private void sortTransactions() {
		if (transactions != null) {
			for (int i = 0; i < transactions.size(); i++) {
				if(!transactions.get(i).expiryDate.isEmpty()) {
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
					try {
						Date transDate = simpleDateFormat.parse(transactions.get(i).expiryDate);
						Calendar thatDay = Calendar.getInstance();
						thatDay.setTime(transDate);
						Calendar today = Calendar.getInstance();
						// A positive difference means the expiry time is earlier than now, so the
						// entry is removed.
						long diff = today.getTimeInMillis() - thatDay.getTimeInMillis();
						if (diff > 0) {
							transactions.remove(i);
							// Re-check the element that moved into this position
							i--;
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}

			// Only the last entry with an empty expiry date is moved. For example, in [X, Y, M]
			// with M at index 2, add(0) gives [M, X, Y, M] and remove(3) leaves [M, X, Y]; any
			// earlier empty-expiry entries stay in place.
			int positionToErase = -1;
			for (int i = 0; i < transactions.size(); i++) {
				if (transactions.get(i).expiryDate.isEmpty()) {
					positionToErase = i;
				}
			}
			if (positionToErase != -1) {
				transactions.add(0, transactions.get(positionToErase));
				transactions.remove(positionToErase+1);
			}
		}
	}

	/**
	 * Requires that onCreateView has already run, since swipeRefreshLayout is assigned there. It
	 * builds a new adapter each time instead of updating the existing one.
	 */
	public void updateBalances() {
		swipeRefreshLayout.setRefreshing(false);

		//Update balance
		System.out.println("Section: Update Balances");
		Type type = new TypeToken<List<BalanceTransInfo>>() {}.getType();
		transactions = (List) GsonWrapper.retrieveArrayObjectFromPrefs(BalanceTransInfo.class, type, MainActivity.prefs);
		sortTransactions();
		tSAdapter = new TransactionSectionAdapter(getActivity(), R.id.txtLIBalDate, transactions);
		setListAdapter(tSAdapter);
	}

	@Override
	public void onRefresh() {
		// Starting the refreshing, to show the progress-circle
		swipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				((SipManager)getActivity().getApplication()).showAppStateMsg("refresh");
				swipeRefreshLayout.setRefreshing(true);

				// The spinner keeps turning until updateBalances switches it off.
				MainActivity.instance().callBalanceAllApi();
			}
		});
	}
}
