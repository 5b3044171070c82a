/*
 * Shows the stored recent-call history as a list, reading rows through the app's ORMLite DAO into
 * a raw Android cursor that backs a static CursorAdapter. Rows are grouped under date headers and
 * expose date sections for fast scrolling. A tap on a row dials its number on the keypad screen. A
 * left fling slides a row open to reveal a delete button that removes the record and rebuilds the
 * list. The adapter, the list view and the photo loader are static so that static helpers and the
 * nested adapter can reach them without a fragment instance; the table is trimmed to 50 rows
 * whenever the list is queried.
 */
package com.calravo.mobile.activity.fragments;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.CursorAdapter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.calravo.mobile.KeepAliveService;
import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.helper.RecentCallsInfo;
import com.calravo.mobile.activity.helper.SettingsInfo;
import com.calravo.mobile.activity.util.GsonWrapper;
import com.calravo.mobile.activity.util.ImageLoader;
import com.calravo.mobile.activity.util.Utils;
import com.calravo.mobile.activity.util.WindowTitle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Static helpers here (updateText, refreshRecentCallList, deleteRecordByID, dialNumber) act on the
 * static adapter and list view, so they work from any caller once MainActivity is instantiated and
 * this fragment has created its view.
 */
public class RecentFragment extends ListFragment implements AdapterView.OnItemClickListener {

    /**
     * Static so the static nested adapter can queue photo loads; it is rebuilt in every onCreate
     * and stays null until the first one.
     */
    private static ImageLoader mImageLoader;

    /**
     * Shared across instances and replaced wholesale by updateText; stays null, or keeps an
     * earlier instance's adapter, when the first query returns no cursor.
     */
    public static RecentAdapter mAdapter;
    private final static String TAG = "RecentFragment";
    /**
     * Set in onActivityCreated; updateText attaches a new adapter only when this is non-null, and
     * swipeRemove uses its width for the slide-out distance.
     */
    static ListView recentList;
    /**
     * Read from preferences on each query; supplies the row limit for the list.
     */
    private SettingsInfo settingsInfo;

    /**
     * Builds the adapter before any view exists, so onActivityCreated only has to attach it; when
     * the query fails, mAdapter is left as it was.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Cursor c = getRecentListCursor();
        if (c != null) {
            mAdapter = new RecentAdapter(getActivity(), c);
        }

        // Background loader for the contact photos, shows the default icon while loading
        mImageLoader = new ImageLoader(getActivity(), getListPreferredItemHeight()) {
            // Runs on the loader's worker thread; data is the object given to loadImage (the photo
            // Uri from bindView), and its string form is parsed back into a Uri by
            // loadContactPhotoThumbnail.
            @Override
            protected Bitmap processBitmap(Object data) {
                return loadContactPhotoThumbnail(data.toString(), getImageSize());
            }
        };

        // Placeholder shown in each row's icon until the contact photo is ready.
        mImageLoader.setLoadingImage(R.drawable.incoming_call_nopic);
        mImageLoader.addImageCache(getActivity().getSupportFragmentManager(), 0.1f);
    }

    /**
     * Opening this screen counts as viewing the calls: the unseen-call counter in preferences is
     * zeroed first, and MainActivity is then asked to refresh its display of it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.psip_recent, container, false);
        WindowTitle.setChildWindowTitle(MainActivity.recentTitle);
        // Show the recent button
        MainActivity.window_menu_recent.setVisibility(View.VISIBLE);

        // Reset the counter
        MainActivity.prefs.edit().putInt("recentCallsCounter", 0).commit();
        MainActivity.instance().updateRecentCallsCounter();

        return view;
    }

    /**
     * The list view only exists from here on, so the adapter and listeners are attached now rather
     * than in onCreate.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A null adapter leaves the list empty.
        setListAdapter(mAdapter);
        recentList = getListView();
        recentList.setOnItemClickListener(this);
        recentList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Reset swipe views
                RecentAdapter.resetLastView();

                // A fling pauses photo decoding so scrolling stays smooth; idle and touch
                // scrolling both fall to the default branch and resume it.
                switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    // Pause loading thumbnails
                    mImageLoader.setPauseWork(true);
                    break;
                default:

                    mImageLoader.setPauseWork(false);
                    break;

                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

        });

        // Viewing the list clears the incoming-call notification; the isReady check keeps
        // instance() from being called before the service is up.
        if (KeepAliveService.isReady())
            KeepAliveService.instance().clearNotification(getActivity(), KeepAliveService.INCOMING_CALL_ID);

    }

    /**
     * Resumes the loader in case the fragment is paused mid-fling, which would otherwise leave
     * thumbnail work paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        mImageLoader.setPauseWork(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns a live cursor over the newest rows, ordered by id descending and capped at the
     * user's recentLimitAmount, or null on SQLException. The cursor stays open and belongs to
     * whichever adapter wraps it; updateText closes it when that adapter is replaced.
     */
    public Cursor getRecentListCursor() {
        AndroidDatabaseResults results;
        Dao<RecentCallsInfo, Integer> dao = null;
        Cursor c = null;
        try {
            if (MainActivity.isInstanciated()) {
                dao = MainActivity.instance().ormHelper.getRecentDataDao();
            }

            System.out.println("Database Count: " + dao.countOf());

            // Trims before querying, e.g. 53 rows leaves the 50 with the highest ids.
            if (dao.countOf() > 50) {
                deleteExcessRecords();
            }

            settingsInfo = GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, MainActivity.prefs);

            QueryBuilder<RecentCallsInfo, Integer> qb = dao.queryBuilder();
            // false selects descending order, so the highest id comes first.
            qb.orderBy(RecentCallsInfo.RECENT_COLUMN_ID, false);
            qb.limit(Long.valueOf(settingsInfo.recentLimitAmount));
            CloseableIterator<RecentCallsInfo> iterator = dao.iterator(qb.prepare());
            // The cast exposes ORMLite's underlying Android Cursor, which CursorAdapter needs.
            results = (AndroidDatabaseResults) iterator.getRawResults();
            c = results.getRawCursor();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return c;

    }

    /**
     * Deletes every row whose id is not among the 50 highest. With ids 1 to 60 the subquery yields
     * 60 down to 11, so ids 1 to 10 are removed.
     */
    private void deleteExcessRecords() throws SQLException {
        Dao<RecentCallsInfo, Integer> dao = null;
        if (MainActivity.isInstanciated()) {
            dao = MainActivity.instance().ormHelper.getRecentDataDao();
        }

        // Delete
        DeleteBuilder<RecentCallsInfo, Integer> db = dao.deleteBuilder();

        // Keep only the 50 newest records
        QueryBuilder<RecentCallsInfo, Integer> qb = dao.queryBuilder();
        // Only the id column is selected so the subquery can feed the NOT IN clause below.
        qb.selectColumns(RecentCallsInfo.RECENT_COLUMN_ID);
        qb.orderBy(RecentCallsInfo.RECENT_COLUMN_ID, false);
        qb.limit(Long.parseLong("50"));

        // Compares against the literal column name "_id" rather than the RECENT_COLUMN_ID constant
        // used for ordering.
        db.where().notIn("_id", qb);

        dao.delete(db.prepare());

    }

    /**
     * Removes the single row whose _id equals id; SQLException goes to the caller, which in
     * swipeRemove is caught after the slide-out animation.
     */
    public static void deleteRecordByID(String id) throws SQLException {

        Dao<RecentCallsInfo, Integer> dao = null;
        if (MainActivity.isInstanciated()) {
            dao = MainActivity.instance().ormHelper.getRecentDataDao();
        }

        // Delete
        DeleteBuilder<RecentCallsInfo, Integer> db = dao.deleteBuilder();
        db.where().eq("_id", id);

        dao.delete(db.prepare());

    }

    /**
     * Re-queries all rows newest-first with no recentLimitAmount cap and no 50-row trim, then
     * swaps the adapter through updateText, which closes the previous cursor.
     */
    public static void refreshRecentCallList(Context context) throws SQLException {

        Dao<RecentCallsInfo, Integer> dao = MainActivity.instance().ormHelper.getRecentDataDao();

        QueryBuilder<RecentCallsInfo, Integer> qbuilder = dao.queryBuilder();
        qbuilder.orderBy(RecentCallsInfo.RECENT_COLUMN_ID, false);
        CloseableIterator<RecentCallsInfo> iterator = dao.iterator(qbuilder.prepare());
        AndroidDatabaseResults results = (AndroidDatabaseResults) iterator.getRawResults();
        Cursor c = results.getRawCursor();

        updateText(context, c);
    }

    /**
     * Returns the contact's photo directory Uri only when the Data table holds a photo row for
     * that contact id; returns null when the query fails, returns no cursor, or finds no rows. For
     * id "42" the result is the photo path under contact 42.
     */
    private static Uri getPhotoUriFromID(String id, Context context) {

        try {
            Cursor cur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                    ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                    new String[] { id, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }, null);
            if (cur == null) {
                return null;
            }
            if (!cur.moveToFirst()) {
                cur.close();
                return null; // no photo
            }
            cur.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Long.parseLong is only reached after a matching Data row was found for this id.
        return Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id)),
                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    }

    /**
     * Row clicks from the list view go through the same dialing path as taps caught by the swipe
     * listener.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View vi, int position, long id) {

        dialNumber(vi);
    }

    /**
     * Reads the number from the recentName tag, which bindView sets to the raw number even when
     * the text shows a contact name. It works with either the whole row or its main view, provided
     * recentName is a descendant; the number, title and selected position are set on MainActivity
     * before switching to the keypad.
     */
    public static void dialNumber(View vi) {

        TextView recentName = vi.findViewById(R.id.recentName);
        String numberToDial = recentName.getTag().toString();

        MainActivity.instance().phoneNum = numberToDial;

        // Set the page title and position for the dial pad fragment
        MainActivity.currentPage = MainActivity.instance().getString(R.string.keypadPageTitle);
        MainActivity.lastSelectedPos = 0;

        MainActivity.instance().switchContent(new KeypadFragment());

    }

    /**
     * Reads only the cursor's first row and returns "Date" reformatted for the current language
     * and, when the row has an id, "Number" with its phone-type prefix translated. Only English
     * and French are handled: a stored date or type written in one of them is re-expressed in the
     * other when the device language has changed.
     */
    public static HashMap<String, String> changeRecentLang(Cursor cursor, Context context) {

        HashMap<String, String> langChange = new HashMap<String, String>();
        cursor.moveToFirst();
        String date = cursor.getString(cursor.getColumnIndex(RecentCallsInfo.RECENT_COLUMN_DATE));
        String phoneNum = cursor.getString(cursor.getColumnIndex(RecentCallsInfo.RECENT_COLUMN_NUMBER));
        // Stored dates use hour, minutes, AM/PM marker, full month name, two-digit day and
        // four-digit year.
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm aa MMMM dd, yyyy", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        int day = 0;
        int month = 0;
        int year = 0;
        int hour = 0;
        int minute = 0;
        int ampm = 0;
        Date testDate;

        // Display-language names are compared with those of ENGLISH and FRENCH, so every other
        // language skips the fallback parses and the type translation.
        String loc = Locale.getDefault().getDisplayLanguage();
        try {
            testDate = sdf.parse(date);
            cal.setTime(testDate);
            ampm = cal.get(Calendar.AM_PM);
            minute = cal.get(Calendar.MINUTE);
            hour = cal.get(Calendar.HOUR);
            day = cal.get(Calendar.DAY_OF_MONTH);
            month = cal.get(Calendar.MONTH);
            year = cal.get(Calendar.YEAR);

        } catch (ParseException e) {
            // The default-locale parse failed, so the other language's patterns are tried: an
            // English device tries French month-first and then French day-first, while a French
            // device tries English month-first.
            if (loc.equals(Locale.ENGLISH.getDisplayLanguage())) {
                sdf = new SimpleDateFormat("h:mm aa MMMM dd, yyyy", Locale.FRENCH);
                try {
                    testDate = sdf.parse(date);
                    cal.setTime(testDate);
                    ampm = cal.get(Calendar.AM_PM);
                    minute = cal.get(Calendar.MINUTE);
                    hour = cal.get(Calendar.HOUR);
                    day = cal.get(Calendar.DAY_OF_MONTH);
                    month = cal.get(Calendar.MONTH);
                    year = cal.get(Calendar.YEAR);
                } catch (ParseException e1) {
                    sdf = new SimpleDateFormat("h:mm aa dd MMMM, yyyy", Locale.FRENCH);
                    try {
                        testDate = sdf.parse(date);
                        cal.setTime(testDate);
                        ampm = cal.get(Calendar.AM_PM);
                        minute = cal.get(Calendar.MINUTE);
                        hour = cal.get(Calendar.HOUR);
                        day = cal.get(Calendar.DAY_OF_MONTH);
                        month = cal.get(Calendar.MONTH);
                        year = cal.get(Calendar.YEAR);
                    } catch (ParseException e2) {
                    }
                }
            } else if (loc.equals(Locale.FRENCH.getDisplayLanguage())) {
                sdf = new SimpleDateFormat("h:mm aa MMMM dd, yyyy", Locale.ENGLISH);
                try {
                    testDate = sdf.parse(date);
                    cal.setTime(testDate);
                    ampm = cal.get(Calendar.AM_PM);
                    minute = cal.get(Calendar.MINUTE);
                    hour = cal.get(Calendar.HOUR);
                    day = cal.get(Calendar.DAY_OF_MONTH);
                    month = cal.get(Calendar.MONTH);
                    year = cal.get(Calendar.YEAR);
                } catch (ParseException e1) {
                }
            }
        }

        // When every parse failed these are still the zero defaults, and they are written into cal
        // as they are.
        cal.set(Calendar.AM_PM, ampm);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.HOUR, hour);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);

        // English output puts the month first and French puts the day first; other languages keep
        // the default-locale month-first pattern from the start.
        if (loc.equals(Locale.ENGLISH.getDisplayLanguage())) {
            sdf = new SimpleDateFormat("h:mm aa MMMM dd, yyyy", Locale.getDefault());

        } else if (loc.equals(Locale.FRENCH.getDisplayLanguage())) {
            sdf = new SimpleDateFormat("h:mm aa dd MMMM, yyyy", Locale.getDefault());
        }
        Date convertedLangDate = cal.getTime();

        String newDate = sdf.format(convertedLangDate);

        langChange.put("Date", newDate);

        // The stored number has the shape "type:number"; "Mobile:123" splits into "Mobile" and
        // "123", and phone[1] is taken as the number part.
        if (!cursor.getString(cursor.getColumnIndex(RecentCallsInfo.RECENT_COLUMN_ID)).isEmpty()) {

            String[] phone = phoneNum.split("[:]");
            String convertedPhoneType = "";
            Locale phoneLocale = new Locale(Locale.ENGLISH.toString());

            if (loc.equals(Locale.ENGLISH.getDisplayLanguage())) {
                phoneLocale = Locale.ENGLISH;

            } else if (loc.equals(Locale.FRENCH.getDisplayLanguage())) {
                phoneLocale = Locale.FRENCH;
            }

            Resources standardResources = context.getResources();
            AssetManager assets = standardResources.getAssets();
            DisplayMetrics metrics = standardResources.getDisplayMetrics();

            // A copy is edited so the context's own configuration is untouched; each new Resources
            // object reads strings in one chosen locale.
            Configuration config = new Configuration(standardResources.getConfiguration());

            // On an English device the stored type is matched against the French strings and, on a
            // match, replaced by the English string for the same resource; a type that matches
            // nothing is kept as stored.
            if (phoneLocale.toString().equals(Locale.ENGLISH.toString())) {
                config.locale = Locale.FRENCH;
                Resources defaultResources = new Resources(assets, metrics, config);

                if (phone[0].equals(defaultResources.getString(R.string.phoneTypeHome))) {
                    config.locale = Locale.ENGLISH;
                    defaultResources = new Resources(assets, metrics, config);
                    convertedPhoneType = defaultResources.getString(R.string.phoneTypeHome);
                } else if (phone[0].equals(defaultResources.getString(R.string.phoneTypeMobile))) {
                    config.locale = Locale.ENGLISH;
                    defaultResources = new Resources(assets, metrics, config);
                    convertedPhoneType = defaultResources.getString(R.string.phoneTypeMobile);
                } else if (phone[0].equals(defaultResources.getString(R.string.phoneTypeWork))) {
                    config.locale = Locale.ENGLISH;
                    defaultResources = new Resources(assets, metrics, config);
                    convertedPhoneType = defaultResources.getString(R.string.phoneTypeWork);
                } else if (phone[0].equals(defaultResources.getString(R.string.phoneTypeHomeFax))) {
                    config.locale = Locale.ENGLISH;
                    defaultResources = new Resources(assets, metrics, config);
                    convertedPhoneType = defaultResources.getString(R.string.phoneTypeHomeFax);
                } else if (phone[0].equals(defaultResources.getString(R.string.phoneTypeWorkFax))) {
                    config.locale = Locale.ENGLISH;
                    defaultResources = new Resources(assets, metrics, config);
                    convertedPhoneType = defaultResources.getString(R.string.phoneTypeWorkFax);
                } else if (phone[0].equals(defaultResources.getString(R.string.phoneTypeOther))) {
                    config.locale = Locale.ENGLISH;
                    defaultResources = new Resources(assets, metrics, config);
                    convertedPhoneType = defaultResources.getString(R.string.phoneTypeOther);
                } else {
                    convertedPhoneType = phone[0];
                }
            } else if (phoneLocale.toString().equals(Locale.FRENCH.toString())) {
                // Mirror of the English branch: English strings are matched and replaced by their
                // French versions.
                config.locale = Locale.ENGLISH;
                Resources defaultResources = new Resources(assets, metrics, config);

                if (phone[0].equals(defaultResources.getString(R.string.phoneTypeHome))) {
                    config.locale = Locale.FRENCH;
                    defaultResources = new Resources(assets, metrics, config);
                    convertedPhoneType = defaultResources.getString(R.string.phoneTypeHome);
                } else if (phone[0].equals(defaultResources.getString(R.string.phoneTypeMobile))) {
                    config.locale = Locale.FRENCH;
                    defaultResources = new Resources(assets, metrics, config);
                    convertedPhoneType = defaultResources.getString(R.string.phoneTypeMobile);
                } else if (phone[0].equals(defaultResources.getString(R.string.phoneTypeWork))) {
                    config.locale = Locale.FRENCH;
                    defaultResources = new Resources(assets, metrics, config);
                    convertedPhoneType = defaultResources.getString(R.string.phoneTypeWork);
                } else if (phone[0].equals(defaultResources.getString(R.string.phoneTypeHomeFax))) {
                    config.locale = Locale.FRENCH;
                    defaultResources = new Resources(assets, metrics, config);
                    convertedPhoneType = defaultResources.getString(R.string.phoneTypeHomeFax);
                } else if (phone[0].equals(defaultResources.getString(R.string.phoneTypeWorkFax))) {
                    config.locale = Locale.FRENCH;
                    defaultResources = new Resources(assets, metrics, config);
                    convertedPhoneType = defaultResources.getString(R.string.phoneTypeWorkFax);
                } else if (phone[0].equals(defaultResources.getString(R.string.phoneTypeOther))) {
                    config.locale = Locale.FRENCH;
                    defaultResources = new Resources(assets, metrics, config);
                    convertedPhoneType = defaultResources.getString(R.string.phoneTypeOther);
                } else {
                    convertedPhoneType = phone[0];
                }
            }

            // Rebuilds the "type:number" form with the translated type.
            langChange.put("Number", convertedPhoneType + ":" + phone[1]);
        }
        MainActivity.instance().getLocale(context);

        return langChange;
    }

    /**
     * Replaces the shared static adapter with one over the given cursor, and attaches it only if
     * the list view has been created. The replaced adapter's cursor is closed.
     */
    public static void updateText(Context c, Cursor cursor) {

        // The old cursor is captured before the swap so it can be closed once nothing displays it.
        Cursor old = mAdapter == null ? null : mAdapter.getCursor();
        mAdapter = new RecentAdapter(c, cursor);

        mAdapter.notifyDataSetChanged();

        if (recentList != null) {
            recentList.setAdapter(mAdapter);
        }
        // Closing comes after setAdapter so the list is never left on an adapter whose cursor is
        // already closed.
        if (old != null) {
            old.close();
        }
    }

    /**
     * Binds each call row and derives date sections as rows are bound, so section data covers only
     * rows bound so far, in the order they were bound. It also owns the swipe-open bookkeeping
     * that the fragment's scroll listener resets.
     */
    public static class RecentAdapter extends CursorAdapter implements SectionIndexer {

        private LayoutInflater mInflater;
        /**
         * Static list of row main views currently slid open, shared by every adapter instance;
         * each swipe or reset closes all of them and clears it.
         */
        public static ArrayList<View> viewsInfalted = new ArrayList<View>();
        /**
         * shortDate is the label of the row being bound and prDate the label last added to
         * dateIndexer; a section is recorded only when the label changes between binds.
         */
        String shortDate = " ";
        String prDate = " ";
        /**
         * Label of the row just above the one being bound, used to decide whether to draw a
         * header.
         */
        private String sBuffer = "";
        /**
         * Rebuilt from dateIndexer's keys on every bind; null until the first bind.
         */
        private String[] sections;
        /**
         * Maps a date label to the position where that label was recorded; insertion order gives
         * section order, and put overwrites the position when a label returns after a different
         * one.
         */
        LinkedHashMap<String, Integer> dateIndexer = new LinkedHashMap<String, Integer>();

        /**
         * Flags 0 means the adapter registers no content observer, so changes reach the list only
         * through updateText.
         */
        public RecentAdapter(Context context, Cursor c) {
            super(context, c, 0);
            mInflater = LayoutInflater.from(context);
        }

        /**
         * The holder is stored as the row's tag so bindView reaches its views without searching
         * again.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            View itemLayout = mInflater.inflate(R.layout.psip_recent_list, viewGroup, false);
            ViewHolder holder = new ViewHolder();

            holder.mainView = itemLayout.findViewById(R.id.object_mainview);
            holder.deleteView = itemLayout.findViewById(R.id.object_deleteview);

            holder.displayName = itemLayout.findViewById(R.id.recentName);
            holder.displayNum = itemLayout.findViewById(R.id.recentNum);
            holder.displayDate = itemLayout.findViewById(R.id.recentDT);
            holder.displayPhoneType = itemLayout.findViewById(R.id.recentPhoneType);
            holder.separator = itemLayout.findViewById(R.id.recentSeparator);
            holder.icon = itemLayout.findViewById(R.id.list_image);
            holder.callType = itemLayout.findViewById(R.id.callType_image);

            itemLayout.setTag(holder);

            return itemLayout;
        }

        /**
         * Fills one row, then uses the neighbouring row's date to choose whether to show a header,
         * and finally wires swiping and deletion for the row.
         */
        @SuppressWarnings({ "deprecation" })
        @Override
        public void bindView(View view, Context context, final Cursor cursor) {

            final ViewHolder holder = (ViewHolder) view.getTag();
            final String num = cursor.getString(cursor.getColumnIndex(RecentCallsInfo.RECENT_COLUMN_NUMBER));
            String date = cursor.getString(cursor.getColumnIndex(RecentCallsInfo.RECENT_COLUMN_DATE));
            String displayName = cursor.getString(cursor.getColumnIndex(RecentCallsInfo.RECENT_COLUMN_NAME));
            String displayNumType = cursor.getString(cursor.getColumnIndex(RecentCallsInfo.RECENT_COLUMN_NUMBER_TYPE));

            // Looked up on each bind; null when the contact has no photo row.
            Uri photoUri = getPhotoUriFromID(cursor.getString(cursor.getColumnIndex(RecentCallsInfo.RECENT_COLUMN_CALLER_ID)), context);

            // Rows with an empty caller id never queue a photo load.
            if (!cursor.getString(cursor.getColumnIndex(RecentCallsInfo.RECENT_COLUMN_CALLER_ID)).isEmpty()) {
                mImageLoader.loadImage(photoUri, holder.icon);
            }

            // Call types other than these three leave the call-type image unchanged.
            if (cursor.getString(cursor.getColumnIndex(RecentCallsInfo.RECENT_COLUMN_CALL_TYPE)).equals("Incoming")) {
                holder.callType.setImageResource(R.drawable.inbound_recent_calls_list);
            } else if (cursor.getString(cursor.getColumnIndex(RecentCallsInfo.RECENT_COLUMN_CALL_TYPE)).equals("Outgoing")) {
                holder.callType.setImageResource(R.drawable.outbound_recent_calls_list);
            } else if (cursor.getString(cursor.getColumnIndex(RecentCallsInfo.RECENT_COLUMN_CALL_TYPE)).equals("Missed")) {
                holder.callType.setImageResource(R.drawable.missed_recent_calls_list);
            }

            // For an "Unknown" caller the number is shown in the name field, and the type and
            // number fields are hidden.
            if (displayName.equals("Unknown")) {
                holder.displayName.setVisibility(View.VISIBLE);
                holder.displayPhoneType.setVisibility(View.GONE);
                holder.displayNum.setVisibility(View.GONE);
                holder.displayName.setText(num);
            } else {
                holder.displayName.setVisibility(View.VISIBLE);
                holder.displayPhoneType.setVisibility(View.VISIBLE);
                holder.displayNum.setVisibility(View.VISIBLE);
                holder.displayNum.setText(num);
                holder.displayName.setText(displayName);
                holder.displayPhoneType.setText(displayNumType);
            }

            // Set in both branches so dialNumber always finds the raw number.
            holder.displayName.setTag(num);

            // parse(String) reads from the start and ignores trailing text, so this time-only
            // pattern accepts the full stored date.
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm aa", Locale.getDefault());

            try {
                Date hourDate = sdf.parse(date);
                Calendar hourCalDate = Calendar.getInstance();
                hourCalDate.setTime(hourDate);

                // HOUR runs from 0 to 11, so 0 is shown as 12; a stored "12:05 AM" yields hour 0
                // and is shown as "12:05 AM".
                int hour = hourCalDate.get(Calendar.HOUR);
                if (hour == 0)
                    hour = 12;
                int min = hourCalDate.get(Calendar.MINUTE);
                int ampmNum = hourCalDate.get(Calendar.AM_PM);

                String ampm = "";
                if (ampmNum == Calendar.AM)
                    ampm = "am";
                else if (ampmNum == Calendar.PM)
                    ampm = "pm";

                // E.g. hour 3, minute 5 and PM give "3:05 PM", with the minute padded to two
                // digits.
                holder.displayDate.setText(String.format("%d:%02d", hour, min) + " " + ampm.toUpperCase(Locale.getDefault()));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            boolean needSeparator = false; // Whether to need a separator
            final int position = cursor.getPosition();

            if (dateIndexer == null) {
                dateIndexer = new LinkedHashMap<String, Integer>();

            }

            // Builds the header label from the full date as full month name, day without padding,
            // and year.
            SimpleDateFormat sdf1 = new SimpleDateFormat("h:mm aa MMMM dd, yyyy", Locale.getDefault());

            try {
                Calendar calDate = Calendar.getInstance();
                calDate.setTime(sdf1.parse(date));

                String day = String.valueOf(calDate.get(Calendar.DATE));
                String month = calDate.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                String year = String.valueOf(calDate.get(Calendar.YEAR));

                shortDate = month + " " + day + ", " + year;

                // Consecutive binds with the same label add nothing; a new label records the
                // current position as that section's start.
                if (!shortDate.equals(prDate)) {
                    dateIndexer.put(shortDate, position);

                    prDate = shortDate;
                }
            } catch (ParseException e1) {
                e1.printStackTrace();
            }

            // If parsing failed, dBuffer keeps the label from the previous bind.
            holder.dBuffer = shortDate;

            // The section array is rebuilt from the current keys on every bind, so it grows as new
            // dates are bound.
            Set<String> sectionDates = dateIndexer.keySet();
            ArrayList<String> sectionList = new ArrayList<String>(sectionDates);
            sections = new String[sectionList.size()];
            sectionList.toArray(sections);

            // The first row always carries a header.
            if (position == 0) {
                needSeparator = true;
            } else {
                // Peeks at the row above through the shared cursor; the position must be restored
                // before anything else reads this row.
                cursor.moveToPosition(position - 1);

                SimpleDateFormat sdf2 = new SimpleDateFormat("h:mm aa MMMM dd, yyyy", Locale.getDefault());

                try {
                    Calendar calDate = Calendar.getInstance();
                    calDate.setTime(sdf2.parse(cursor.getString(cursor.getColumnIndex(RecentCallsInfo.RECENT_COLUMN_DATE))));

                    String day = String.valueOf(calDate.get(Calendar.DATE));
                    String month = calDate.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                    String year = String.valueOf(calDate.get(Calendar.YEAR));

                    sBuffer = month + " " + day + ", " + year;
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }

                // A header appears only when both labels are non-empty and they differ.
                if (sBuffer.length() > 0 && holder.dBuffer.length() > 0 && !sBuffer.equals(holder.dBuffer)) {
                    needSeparator = true;
                }

                // Restored before the delete listener below reads this row's id.
                cursor.moveToPosition(position);
            }
            if (needSeparator) {
                holder.separator.setText(holder.dBuffer);
                holder.separator.setVisibility(View.VISIBLE);
            } else {
                holder.separator.setVisibility(View.GONE);
            }

            // Reset any swipe offset left on a recycled row
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.mainView.getLayoutParams();
            params.rightMargin = 0;
            params.leftMargin = 0;
            holder.mainView.setLayoutParams(params);

            /* SWIPE LISTENER */
            holder.mainView.setOnTouchListener(new OnSwipeTouchListener(mContext, holder.mainView));
            // A new touch listener and click listener are set on every bind, so a recycled row
            // never acts on its previous record.
            holder.deleteView.setOnClickListener(new View.OnClickListener() {

                // A field initializer, so the id is read now while the cursor sits on this row
                // rather than at click time.
                String ID_DELETE = cursor.getString(cursor.getColumnIndex(RecentCallsInfo.RECENT_COLUMN_ID));

                @Override
                public void onClick(View v) {
                    // Slide the row out, then delete its record
                    swipeRemove(holder.mainView, ID_DELETE);
                }

            });

        }

        /**
         * Turns touches on a row's main view into swipe and tap actions through a GestureDetector:
         * a horizontal fling left opens the row, a fling right closes open rows, and a single tap
         * dials.
         */
        public class OnSwipeTouchListener implements View.OnTouchListener {
            private final GestureDetector gestureDetector;
            private View view;

            public OnSwipeTouchListener(Context context, View v) {
                gestureDetector = new GestureDetector(context, new GestureListener());
                view = v;
            }

            private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

                /**
                 * A distance threshold of 0 accepts any non-zero horizontal movement; velocity
                 * must exceed 10 pixels per second.
                 */
                private static final int SWIPE_DISTANCE_THRESHOLD = 0;
                private static final int SWIPE_VELOCITY_THRESHOLD = 10;

                /**
                 * Returning true claims the down event, so the detector keeps receiving the rest
                 * of the gesture.
                 */
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    boolean result = false;
                    float distanceX = e2.getX() - e1.getX();
                    float distanceY = e2.getY() - e1.getY();
                    // Horizontal movement must dominate: dx -120, dy 30 and velocity -800 count as
                    // a left swipe and open the row.
                    if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD
                            && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (distanceX > 0)
                            onSwipeRight();
                        else
                            onSwipeLeft();
                        result = true;
                    }
                    return result;
                }

                /**
                 * Taps land on the main view, which this listener owns, so dialing is triggered
                 * here with that view.
                 */
                @Override
                public boolean onSingleTapUp(MotionEvent e) {

                    RecentFragment.dialNumber(view);

                    return super.onSingleTapUp(e);
                }
            }

            public void onSwipeRight() {

                swipe(view, SwipeState.CLOSE);

            }

            public void onSwipeLeft() {

                swipe(view, SwipeState.OPEN);

            }

            /**
             * The detector's result decides whether the touch is consumed; with onDown returning
             * true, the down event always is.
             */
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        }

        /**
         * OPEN slides a row left to reveal its delete button; CLOSE returns every open row to
         * rest.
         */
        public enum SwipeState {
            OPEN,
            CLOSE
        }

        /**
         * Slides the open row from its -280 offset further left by the list's width over 250 ms.
         * Fill-after holds it off-screen until, at the end, the record is deleted and the whole
         * list is rebuilt through refreshRecentCallList.
         */
        public void swipeRemove(View animationView, final String ID_DELETE) {

            Animation animationForward = new TranslateAnimation(-280, -280 - RecentFragment.recentList.getWidth(), 0, 0);
            animationForward.setDuration(250);
            animationForward.setFillAfter(true);
            animationView.startAnimation(animationForward);

            animationForward.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    try {

                        RecentFragment.deleteRecordByID(ID_DELETE);
                        RecentFragment.refreshRecentCallList(MainActivity.instance());
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

            });
        }

        /**
         * Keeps at most one row open: OPEN first closes and forgets every open row, then opens
         * this one only if its left edge in the window is below 100 px (e.g. 0 for a row at rest).
         * CLOSE closes all open rows.
         */
        public void swipe(View animationView, SwipeState state) {

            if (state == SwipeState.OPEN) {

                // Close all previously opened
                for (int openCount = 0; openCount < viewsInfalted.size(); openCount++) {
                    closeView(viewsInfalted.get(openCount));
                }

                viewsInfalted.clear();

                int loc[] = new int[2];
                animationView.getLocationInWindow(loc);

                if (loc[0] < 100) {
                    // Opened and now add this to the list of closable view
                    viewsInfalted.add(animationView);
                    openView(animationView);
                }
            } else if (state == SwipeState.CLOSE) {
                // Close all
                if (viewsInfalted.size() == 0) {
                    return;
                }

                for (int openCount = 0; openCount < viewsInfalted.size(); openCount++) {

                    closeView(viewsInfalted.get(openCount));
                }

                viewsInfalted.clear();
            }
        }

        void openView(final View animationView) {
            // Moves 320 px left over 130 ms without fill-after; the margins set at the end hold
            // the offset.
            Animation animationForward = new TranslateAnimation(0, -320, 0, 0);
            animationForward.setDuration(130);
            animationForward.setFillAfter(false);
            animationForward.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The animation is cleared before the margins change, so the row does not jump
                    // twice; margins of -320 and 320 keep it shifted by the same amount once laid
                    // out.
                    animationView.clearAnimation();
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) animationView.getLayoutParams();
                    params.leftMargin = -320;
                    params.rightMargin = 320;
                    animationView.setLayoutParams(params);
                }
            });

            animationView.startAnimation(animationForward);

        }

        public static void closeView(final View animationView) {

            // Animates from the open -320 margin position back by 320 px, then zeroes the margins
            // so the layout matches the end of the animation.
            Animation animationBack = new TranslateAnimation(0, 320, 0, 0);
            animationBack.setDuration(130);
            animationBack.setFillAfter(false);
            animationBack.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animationView.clearAnimation();
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) animationView.getLayoutParams();
                    params.leftMargin = 0;
                    params.rightMargin = 0;
                    animationView.setLayoutParams(params);
                }
            });

            animationView.startAnimation(animationBack);

        }

        /**
         * Static so the fragment's scroll listener can close any open row without an adapter
         * instance.
         */
        public static void resetLastView() {
            if (viewsInfalted.size() == 0) {
                return;
            }

            for (int openCount = 0; openCount < viewsInfalted.size(); openCount++) {
                closeView(viewsInfalted.get(openCount));
            }

            viewsInfalted.clear();
        }

        /**
         * Holds the row's views plus dBuffer, the date label bound to the row, which the header
         * logic compares with the row above.
         */
        class ViewHolder {
            private String dBuffer = "";
            RelativeLayout mainView;
            Button deleteView;
            TextView displayName;
            TextView displayNum;
            TextView displayPhoneType;
            TextView displayDate;
            TextView separator;
            ImageView icon;
            ImageView callType;

            private ViewHolder() {
            }
        }

        @Override
        public int getCount() {
            // Reports no rows when there is no cursor, so the list can hold the adapter before any
            // data exists.
            return getCursor() == null ? 0 : super.getCount();
        }

        @Override
        public Object[] getSections() {
            return sections;
        }

        @Override
        public int getPositionForSection(int sectionIndex) {

            // Returns the position recorded for that date label; it relies on sections and
            // dateIndexer having been filled by earlier binds.
            return getCursor() == null ? 0 : dateIndexer.get(sections[sectionIndex]);
        }

        @Override
        public int getSectionForPosition(int position) {
            // Every position maps to section 0.
            return 0;
        }

    }

    /**
     * Resolves the theme's preferred list item height into pixels using the display metrics; the
     * photo loader uses it as its image size.
     */
    private int getListPreferredItemHeight() {
        final TypedValue typedValue = new TypedValue();

        // Resolve list item preferred height theme attribute into typedValue
        getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);

        final DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return (int) typedValue.getDimension(metrics);
    }

    /**
     * Loads a contact photo from the specified URI or contact ID and returns it with a rounded shape.
     * 
     * @param photoData
     *            Either a {@link android.net.Uri} or a contact ID.
     * @param imageSize
     *            The desired target width and height of the output image in pixels.
     * @return The loaded bitmap, or null if it could not be loaded.
     */
    private Bitmap loadContactPhotoThumbnail(String photoData, int imageSize) {

        // Called from a worker thread, so the Fragment may no longer be attached to an activity.
        if (!isAdded() || getActivity() == null) {
            // Returning null makes the loader skip this image.
            return null;
        }

        Uri path = null;
        InputStream photoInputStream = null;
        try {

            // From Honeycomb onward photoData is a full Uri string; on older versions it is
            // treated as a contact id and expanded to that contact's photo path.
            if (Utils.hasHoneycomb()) {
                path = Uri.parse(photoData);
            } else {
                path = Uri.withAppendedPath(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, photoData), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            }
            photoInputStream = getActivity().getContentResolver().openInputStream(path);
            // The decoded bitmap is cropped to a rounded shape of size 200.
            return Utils.getRoundedShape(BitmapFactory.decodeStream(photoInputStream), 200); // Rounded bitmap

        } catch (FileNotFoundException e) {
            return null;

        } finally {
            // Closed in every case; a failure while closing is ignored because the result is
            // already decided.
            if (photoInputStream != null) {
                try {
                    photoInputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
