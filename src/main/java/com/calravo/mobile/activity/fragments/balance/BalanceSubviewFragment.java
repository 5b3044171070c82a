/*
 * Shows one balance: a header with its name, its formatted amount and either an expiry line or
 * none, and under it that balance's transactions grouped by month. The balance lives in transInfo,
 * comes from the constructor or the saved state, and is replaced when updateTransactionsById hands
 * in new data, which rebuilds the adapter. A pull on the swipe layout asks MainActivity to fetch
 * the balance and its transactions again. The adapter's constructor fills fakeHeader and
 * postionsHeader, and the list's scroll listener reads them to keep the pinned month label at the
 * top in step with the rows. onCreateView must run before the adapter is built, since the adapter
 * constructor writes to mainBalSeparator.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.SipManager;
import com.calravo.mobile.activity.helper.BalanceTransInfo;
import com.calravo.mobile.activity.util.WindowTitle;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements the refresh listener itself, so a pull on swipeRefreshLayout calls onRefresh below.
 */
@SuppressLint("NewApi")
public class BalanceSubviewFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Enabled only while the list's first row is visible (see the scroll listener), and its
     * spinner is stopped in updateTransactionsById.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The balance this page shows, given to the constructor or by an update. It is kept in the
     * saved state, so a page the system recreates shows it again.
     */
    public BalanceTransInfo transInfo;
    /**
     * Replaced on every rebuild; a More button click calls notifyDataSetChanged on whichever
     * adapter this field holds at the time of the click.
     */
    TransactionAdapter tAdapter;

    TextView txtYakName, txtYakBalance, txtBalSubBalDetails, mainBalSeparator;
    RelativeLayout balanceBackground;
    ImageButton imbBack, refresh, nextScreen;

    /**
     * Number of rows getCount lets the list show; starts at 20 and grows by 5 per More click, and
     * it is not reset when new data arrives.
     */
    private int listLimit = 20;
    Button btnExtendList;

    /**
     * One month label per row, indexed by row position, so the scroll listener can look up the
     * label of the first visible row.
     */
    List<String> fakeHeader;
    /**
     * Row indexes where a new month section begins.
     */
    ArrayList<Integer> postionsHeader;

    /**
     * Leaves transInfo null; onCreateView then reads it back from the saved state.
     */
    public BalanceSubviewFragment() {
    }

    public BalanceSubviewFragment(BalanceTransInfo _transInfoo) {
        transInfo = _transInfoo;
    }

    public BalanceTransInfo getBalanceTransInfo(){
        return transInfo;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as a JSON string under the key "transInfo", which onCreateView parses back into a
        // BalanceTransInfo.
        outState.putString("transInfo", new Gson().toJson(transInfo));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // transInfo is null here when the page was built with the empty constructor, so this
        // relies on the saved state holding the JSON written by onSaveInstanceState.
        if (transInfo == null) {
            transInfo = new Gson().fromJson(savedInstanceState.getString("transInfo"), BalanceTransInfo.class);
        }

        WindowTitle.setChildWindowTitle(getString(R.string.balancePageTitle));
        MainActivity.window_balance_refresh.setVisibility(View.VISIBLE);

        View rootView = inflater.inflate(R.layout.psip_balance_subview, container, false);

        // call update transaction
        if (MainActivity.isInstanciated()){
            // Runs only when a MainActivity exists; the page does not wait for a reply and draws
            // from the data it already holds.
            MainActivity.instance().checkBalanceById(transInfo);
        }

        swipeRefreshLayout =  rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        balanceBackground = rootView.findViewById(R.id.balanceBackground);
        txtYakBalance = rootView.findViewById(R.id.txtBalSubBalAmount);
        txtYakName = rootView.findViewById(R.id.txtBalSubBalName);
        txtBalSubBalDetails = rootView.findViewById(R.id.txtBalSubBalDetails);
        imbBack = rootView.findViewById(R.id.imbBalSubBack);
        mainBalSeparator = rootView.findViewById(R.id.mainBalSeparator);

        postionsHeader = new ArrayList<Integer>();

        // An empty expiryDate picks the blue background and spinner colours with no details text;
        // any other value picks orange and an expiry line.
        if (transInfo.expiryDate.isEmpty()){
            balanceBackground.setBackgroundResource(R.drawable.balance_background1);
            swipeRefreshLayout.setColorSchemeResources(R.color.YakBlue, R.color.YakBlue, R.color.YakBlue, R.color.YakBlue);
        }else{
            balanceBackground.setBackgroundResource(R.drawable.balance_background2);
            swipeRefreshLayout.setColorSchemeResources(R.color.YakOrange, R.color.YakOrange, R.color.YakOrange, R.color.YakOrange);

            // Both formats use the default time zone, so the date is read and shown in the same
            // zone; a value that does not match the pattern is shown as it stands.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            SimpleDateFormat localDateFormat = new SimpleDateFormat("MMM dd,yyyy", Locale.getDefault());
            String dateData;
            try {
                Date transDate = simpleDateFormat.parse(transInfo.expiryDate);
                localDateFormat.setTimeZone(TimeZone.getDefault());
                dateData = "Expiry on: "+localDateFormat.format(transDate);
            } catch (ParseException e) {
                e.printStackTrace();
                dateData = transInfo.expiryDate;
            }
            txtBalSubBalDetails.setText(dateData);
        }
        String currency = "";

        // The sign is dropped and the text adapts to which parts are zero: 150 or -150 gives "2min
        // 30s", 120 gives "2min", 45 gives "45s", and 0 falls to the last branch and gives "0min
        // 0s".
        if (transInfo.currency.equalsIgnoreCase("seconds")){
            double totalSeconds = Math.abs(transInfo.amount);
            int minutes = (int) (totalSeconds / 60);
            int seconds = (int) (totalSeconds % 60);
            if (minutes == 0 && seconds > 0){
                currency = seconds + "s";
            }else if (seconds == 0 && minutes > 0){
                currency =minutes + "min";
            }else{
                currency = minutes + "min " + seconds + "s";
            }
        }else if (transInfo.currency.equalsIgnoreCase("dollars")){
            // Uses the default locale's currency; the negative prefix and suffix replace that
            // locale's own negative pattern, so a negative amount reads as a minus sign followed
            // by the symbol and the number. The "sms" currency and any other value leave the text
            // empty.
            DecimalFormat formatter = (DecimalFormat) NumberFormat.getCurrencyInstance();
            String symbol = formatter.getCurrency().getSymbol();
            formatter.setNegativePrefix( "-" + symbol);
            formatter.setNegativeSuffix( "");
            currency = formatter.format( transInfo.amount  );
        }else if (transInfo.currency.equalsIgnoreCase("sms")){
        }

        txtYakBalance.setText(currency);
        txtYakName.setText(transInfo.name);

        imbBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no transactions array no adapter is set, and the list stays empty.
        if (transInfo.transactions != null){
            // checks how many records are available
            // if exists more show button
            //set up our adapter
            final Button btnAddMore = new Button(getActivity());
            // The More footer is added only when there are more rows than listLimit. Each click
            // shows 5 more and hides the button once all fit: with 27 rows the limit goes 20, 25,
            // 30, and the button is hidden after the second click.
            if (transInfo.transactions.length > listLimit){
                btnAddMore.setText(R.string.balanceSubViewMore);
                btnAddMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listLimit = listLimit + 5;
                        tAdapter.notifyDataSetChanged(); //update custom adapter
                        if (listLimit >= transInfo.transactions.length){
                            btnAddMore.setVisibility(View.GONE);
                        }
                    }
                });
                // Only one footer is ever added. It is added before setListAdapter, which older
                // Android versions require for footers, and it is not selectable.
                if (getListView().getFooterViewsCount() <= 0)
                    getListView().addFooterView(btnAddMore, transInfo.transactions, false);
                tAdapter = new TransactionAdapter(getActivity(), R.id.txtLIBalDate, transInfo.transactions);
            }else{
                tAdapter = new TransactionAdapter(getActivity(), R.id.txtLIBalDate, transInfo.transactions);
            }
            setListAdapter(tAdapter);
        }

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // update the pinned month header when a section starts at the top
                for (int count=0;count<postionsHeader.size();count++){
                    // When the first visible row is the start of a month section, the pinned label
                    // shows that month. postionsHeader is set to an empty list in onCreateView, so
                    // when no adapter was built the loop does not run and fakeHeader, still null,
                    // is never read.
                    if (fakeHeader.size()> 0 && firstVisibleItem == postionsHeader.get(count)){
                        if (!fakeHeader.get(firstVisibleItem).equalsIgnoreCase(""))
                            mainBalSeparator.setText(fakeHeader.get(firstVisibleItem));
                    }
                }
                if (getListView() == null)
                    return;

                // Pull-to-refresh is allowed only with the first row showing, so pulling down in
                // the middle of the list scrolls it rather than refreshing.
                if (getListView().getChildCount() > 0) {
                    // check if the first item of the list is visible
                    boolean firstItemVisible = getListView().getFirstVisiblePosition() == 0;
                    // enabling or disabling the refresh layout
                    if (firstItemVisible)
                        swipeRefreshLayout.setEnabled(true);
                    else
                        swipeRefreshLayout.setEnabled(false);
                }
            }
        });

    }

    /**
     * Takes fresh data for this page; it uses swipeRefreshLayout and the list view, so it must be
     * called only after the view has been created.
     */
    public void updateTransactionsById(BalanceTransInfo _transtionbyid){
        swipeRefreshLayout.setRefreshing(false);
        // Replaces this page's transInfo. getView reads rows from transInfo by position, so
        // the adapter is rebuilt below to keep row count and data in step.
        transInfo = _transtionbyid;

        if (transInfo.transactions != null){
            // checks how many records are available
            // if exists more show button
            //set up our adapter
            if (transInfo.transactions.length > listLimit){
                // When a footer already exists this new button is never attached, and the earlier
                // footer button stays in place; its listener reads the transInfo field, so it sees
                // the new rows.
                final Button btnAddMore = new Button(getActivity());
                btnAddMore.setText(R.string.balanceSubViewMore);
                btnAddMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listLimit = listLimit + 5;
                        tAdapter.notifyDataSetChanged(); //update custom adapter
                        if (listLimit >= transInfo.transactions.length){
                            btnAddMore.setVisibility(View.GONE);
                        }
                    }
                });
                if (getListView().getFooterViewsCount() <= 0)
                    getListView().addFooterView(btnAddMore, transInfo.transactions, false);
                tAdapter = new TransactionAdapter(getActivity(), R.id.txtLIBalDate, transInfo.transactions);
                setListAdapter(tAdapter);
            }else{
                tAdapter = new TransactionAdapter(getActivity(), R.id.txtLIBalDate, transInfo.transactions);
                setListAdapter(tAdapter);
            }

        }
    }

    @Override
    public void onRefresh() {
        // Posting defers the spinner start to the layout's message queue rather than setting it
        // inside the refresh callback.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                ((SipManager) getActivity().getApplication()).showAppStateMsg("refresh");
                // update balance & transaction
                MainActivity.instance().callBalanceByIdApi(transInfo);
                // Both requests go out with the page's current transInfo; the spinner keeps
                // turning until updateTransactionsById turns it off.
                MainActivity.instance().callBalanceTranasactionsByIdApi(transInfo);
            }
        });
    }

    /**
     * getView reads rows from the outer transInfo, not from the array given to super, so the two
     * must hold the same rows; getCount caps the row count at listLimit.
     */
    private class TransactionAdapter extends ArrayAdapter<BalanceTransInfo.Transactions> {
        // Class used for Caching the Views of a row
        private class ViewHolder {
            TextView itemDesc,itemAmount, itemDate, separator;
            ImageView itemIcon;
        }
        // Custom Adapter members
        ViewHolder holder = null;
        /**
         * One entry per row: the month label on a row that starts a section, an empty string on
         * every other row.
         */
        List<String> sectionHeader = new ArrayList<String>();


        /**
         * Groups only consecutive rows, so each month appears once only if rows arrive ordered by
         * date; a month that returns after another month gets a second header.
         */
        public TransactionAdapter(Context context, int textViewResourceId, BalanceTransInfo.Transactions[] transactions) {
            super(context, textViewResourceId, transactions);
            // Rebuilding the adapter resets both header lists. fakeHeader gets one month label per
            // row. postionsHeader gets the index where each month section starts: three
            // rows over two months give [0, 2].
            fakeHeader = new ArrayList<String>();
            postionsHeader = new ArrayList<Integer>();

            int size = transactions.length;
            String prDate = "";
            for (int x =0;x<size;x++){
                try {
                    // Each label is the short month name in the default locale, a space and the
                    // four-digit year.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    BalanceTransInfo.Transactions tr = transactions[x];
                    Date date = sdf.parse(tr.transactionDate);
                    java.util.Calendar cal = java.util.Calendar.getInstance();
                    cal.setTime(date);
                    String month = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                    String year = String.valueOf(cal.get(Calendar.YEAR));
                    String shortDate = month + " " + year;
                    if (!shortDate.equals(prDate)){
                        sectionHeader.add(shortDate);
                        fakeHeader.add(shortDate);
                        postionsHeader.add(x);
                        prDate = shortDate;
                    }else {
                        sectionHeader.add("");
                        fakeHeader.add(prDate);
                    }

                } catch (ParseException e) {
                    // An unparsed date adds no section, but keeps both lists one entry per row.
                    sectionHeader.add("");
                    fakeHeader.add(prDate);
                }
            }
            // The pinned label is hidden when there are no rows, and otherwise starts with the
            // first row's month.
            if (size>0)
                mainBalSeparator.setVisibility(View.VISIBLE);
            else
                mainBalSeparator.setVisibility(View.GONE);
            if (fakeHeader.size() > 0 && !fakeHeader.get(0).equalsIgnoreCase(""))
                mainBalSeparator.setText(fakeHeader.get(0));

        }

        // Implement the getView method
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their ViewHolder in the tag, so every field is set again on each
            // call. The icon is a minus for an amount of zero or less, a success mark when the
            // balance has no expiry, and a plus otherwise.
            if (convertView == null){
                //if it's not recycled, inflate it from xml
                holder = new ViewHolder();
                LayoutInflater inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.psip_balance_list_item, parent, false);
                // cache the views
                holder.separator = convertView.findViewById(R.id.txtLIBalSeparator);
                holder.itemIcon = convertView.findViewById(R.id.imgLIBalIcon);
                holder.itemDesc = convertView.findViewById(R.id.txtLIBalDesc);
                holder.itemDate = convertView.findViewById(R.id.txtLIBalDate);
                holder.itemAmount = convertView.findViewById(R.id.txtLIBalAmount);
                // keep the view holder in the row's tag
                convertView.setTag(holder);
            }else
                holder = (ViewHolder) convertView.getTag();

            // set the appropriate image
            if (transInfo.transactions[position].amount <= 0)
                holder.itemIcon.setImageResource(R.drawable.balance_minus);
            else  if (transInfo.expiryDate.isEmpty())
                holder.itemIcon.setImageResource(R.drawable.purchased_success);
            else
                holder.itemIcon.setImageResource(R.drawable.balance_plus);


            String currency = "";

            holder.itemDesc.setText(transInfo.transactions[position].description);

            // The int casts truncate toward zero, so the sign stays in each part and Math.abs
            // removes it: -150 gives minutes -2 and seconds -30, shown as "2min 30s"; 60 gives
            // "1min " with a trailing space; 0 gives an empty string.
            if (transInfo.transactions[position].currency.equalsIgnoreCase("seconds")){
                double totalSeconds = transInfo.transactions[position].amount;
                int minutes = (int) (totalSeconds / 60);
                int seconds = (int) (totalSeconds % 60);

                if (minutes != 0){
                    currency = currency + Math.abs(minutes) + "min ";
                }

                if (seconds != 0){
                    currency = currency + Math.abs(seconds) + "s";
                }

            }else if (transInfo.transactions[position].currency.equalsIgnoreCase("dollars")){
                DecimalFormat formatter = (DecimalFormat) NumberFormat.getCurrencyInstance();
                String symbol = formatter.getCurrency().getSymbol();
                formatter.setNegativePrefix( "-" + symbol);
                formatter.setNegativeSuffix( "");
                // The amount is made positive first, so the negative prefix set above is not used
                // here, and any ".00" is removed: 5.00 shows as the symbol and 5, while 5.50 keeps
                // its cents.
                currency = formatter.format( Math.abs(transInfo.transactions[position].amount )).replaceAll("\\.00", ""); // removing .00
            }else if (transInfo.transactions[position].currency.equalsIgnoreCase("sms")){
            }

            holder.itemAmount.setText(currency);

            // transaction dates are in GMT; show them in the local time zone
            try{
                // Parsed as GMT and shown in the device's time zone on a 12-hour clock; text that
                // does not parse is shown raw.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date transDate = simpleDateFormat.parse(transInfo.transactions[position].transactionDate);
                SimpleDateFormat localDateFormat = new SimpleDateFormat("MMM dd, yyyy - hh:mm aa", Locale.getDefault());
                localDateFormat.setTimeZone(TimeZone.getDefault());
                holder.itemDate.setText(localDateFormat.format(transDate));
            }catch (ParseException e){
                e.printStackTrace();
                holder.itemDate.setText(transInfo.transactions[position].transactionDate);
            }

            // The separator must be hidden on rows that do not start a section, or a recycled row
            // would keep the header from the row it showed before.
            if (!sectionHeader.get(position).equalsIgnoreCase("")){
                holder.separator.setText(sectionHeader.get(position));
                holder.separator.setVisibility(View.VISIBLE);
            }
            else
                holder.separator.setVisibility(View.GONE);

            return convertView;
        }

        @Override
        public int getCount()
        {
            // With 27 rows and a limit of 20 the list shows 20 rows, and 25 after one More click.
            return Math.min(listLimit, super.getCount());
        }
    }
}
