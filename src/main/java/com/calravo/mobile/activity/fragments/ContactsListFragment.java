/*
 * Shows the device's contacts that have a phone number in a searchable, letter-indexed list and
 * hands a chosen number to the keypad screen. A loader fills the adapter at first. Typing in the
 * search bar runs the adapter's filter, which queries the contacts provider through
 * getFilteredContactList. The adapter binds names, star toggles and round photo thumbnails, which
 * the image loader fetches through loadContactPhotoThumbnail, and it caches per row whether a
 * letter separator is shown. Tapping a row reads that contact's phones, removes duplicates and
 * formats them, then opens a picker for two or more numbers or writes the single number to
 * MainActivity and switches to KeypadFragment.
 */
package com.calravo.mobile.activity.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.util.ImageLoader;
import com.calravo.mobile.activity.util.Utils;
import com.calravo.mobile.activity.util.WindowTitle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contacts list fragment.
 */
public class ContactsListFragment extends ListFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    
    // Debug Global Variables
    private static final String TAG = "ContactsListFragment";

    // Bundle Key Value
    private static final String STATE_PREVIOUSLY_SELECTED_KEY =
            "com.calravo.mobile.activity.fragments.contactslist.ui.SELECTED_ITEM";
    
    // Item click value
    private int mPreviouslySelectedSearchItem = 0;

    // Contacts Query Interface
    public interface ContactsQuery {
        /**
         * Loader id checked in onCreateLoader, onLoadFinished and onLoaderReset, so only this
         * query's cursor is ever swapped into the adapter.
         */
        int QUERY_ID = 1;

        /**
         * Column order here must match the index constants below, because the adapter reads
         * columns by position rather than by name.
         */
        final static String[] PROJECTION = buildProjection();
        @SuppressLint("InlinedApi")
        static String[] buildProjection() {
            // Before Honeycomb, the thumbnail slot holds the contact _ID and the sort slot holds
            // DISPLAY_NAME, so index 3 means a URI on newer systems and an id on older ones;
            // loadContactPhotoThumbnail branches on the same check.
            return new String[] 
            {
                Contacts._ID,
                Contacts.LOOKUP_KEY,
                Contacts.DISPLAY_NAME,
                (Utils.hasHoneycomb() ? Contacts.PHOTO_THUMBNAIL_URI : Contacts._ID),
                (Utils.hasHoneycomb() ? Contacts.SORT_KEY_PRIMARY : Contacts.DISPLAY_NAME),
                Contacts.STARRED
            };
        }
        /**
         * The sort column matches the column the AlphabetIndexer reads at SORT_KEY, so section
         * lookups follow the list order.
         */
        @SuppressLint("InlinedApi")
        final static String SORT_ORDER = Utils.hasHoneycomb() ? Contacts.SORT_KEY_PRIMARY : Contacts.DISPLAY_NAME;
        /**
         * Limits both the loader query and the unfiltered search query to contacts with at least
         * one phone number.
         */
        @SuppressLint("InlinedApi")
        final static String SELECTION = Contacts.HAS_PHONE_NUMBER + "='1'";
        /**
         * Prefix match on the display name: getFilteredContactList appends "%" to the typed text,
         * so "Jo" becomes "Jo%" and matches "John" and "Joanna" but not "Mojo".
         */
        final static String SELECTION_FILTER = Contacts.HAS_PHONE_NUMBER + "='1' AND " + 
        Contacts.DISPLAY_NAME + " LIKE ?";
        final static Uri CONTENT_URI = Contacts.CONTENT_URI;
        final static Uri FILTER_URI = Contacts.CONTENT_FILTER_URI;
        
        /**
         * Column positions in PROJECTION; ISFAV reads the STARRED column, which bindView compares
         * against the string "1".
         */
        final static int ID = 0;
        final static int LOOKUP_KEY = 1;
        final static int DISPLAY_NAME = 2;
        final static int PHOTO_THUMBNAIL_DATA = 3;
        final static int SORT_KEY = 4;
        final static int ISFAV = 5;
    }

    /**
     * Callback contract for contact selection; the click handling in this class talks to
     * MainActivity directly instead.
     */
    public interface OnContactsInteractionListener {
        void onContactSelected(Uri contactUri);

        void onSelectionCleared();
    }

    // Instantiate Global Parameters
    private ContactsAdapter mAdapter;
    /**
     * Search field and its clear button; the text watcher switches between them, showing the
     * search icon when empty and the clear button when text is present.
     */
    private EditText searchBar;
    private Button searchBarCancel;
    private ImageLoader mImageLoader;
    /**
     * Filter text for the loader; besides saved state, it is only read here, and while it is null
     * the loader queries the plain contacts URI.
     */
    private String mSearchTerm;
    
    // Create Fragment
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mAdapter = new ContactsAdapter(getActivity());
        
        // Restores the search term and the checked row; a non-zero restored position stops
        // onActivityCreated from starting the loader.
        if (savedInstanceState != null){
            mSearchTerm = savedInstanceState.getString(SearchManager.QUERY);
            mPreviouslySelectedSearchItem = savedInstanceState.getInt(STATE_PREVIOUSLY_SELECTED_KEY, 0);
        }
        
        // The loader receives the list item height in pixels as its image size, and each requested
        // item is the raw photo-column string that bindView passes to loadImage.
        mImageLoader = new ImageLoader(getActivity(), getListPreferredItemHeight()) {
            @Override
            protected Bitmap processBitmap(Object data) {
                return loadContactPhotoThumbnail((String) data, getImageSize());
            }
        };
        
        // Placeholder drawable shown while a thumbnail loads and when loadContactPhotoThumbnail
        // returns null.
        mImageLoader.setLoadingImage(R.drawable.incoming_call_nopic);
        // Set memory cache to 0.1 of app memory
        mImageLoader.addImageCache(getActivity().getSupportFragmentManager(), 0.1f);
        
    }

    // Create View
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The search bar and cancel button are looked up in this inflated layout and referenced by
        // the listeners below, so both ids must exist in it.
        View rootView = inflater.inflate(R.layout.psip_contact, container, false);
        WindowTitle.setChildWindowTitle(getString(R.string.contactPageTitle));
        
        // Set search bar
        searchBar = rootView.findViewById(R.id.edtCSearch);
        searchBarCancel = rootView.findViewById(R.id.btnCSearchRmv);
        // Each keystroke filters the adapter, which runs the FilterQueryProvider set in
        // onActivityCreated on the new text; empty text falls back to the unfiltered query.
        searchBar.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable edt) {
                // Text cleared: the search icon returns and the cancel button hides; typing
                // reverses both in onTextChanged.
                if (edt.length() <= 0){
                    searchBar.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.search_icon), null, null, null);
                    searchBarCancel.setVisibility(View.GONE);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }

            public void onTextChanged(CharSequence s, int start, int before, int count){
                mAdapter.getFilter().filter(s.toString());
                if (s.length() > 0){
                    searchBarCancel.setVisibility(View.VISIBLE);
                    searchBar.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            }
        });
        // Clearing the text fires the watcher, which refilters the list with an empty string and
        // restores the search icon.
        searchBarCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                if (searchBar.length() > 0){
                    searchBar.getText().clear();
                }
            }
        });
        return rootView;
    }
    // Create Activity
    @Override
    @SuppressLint("NewApi")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter exists from onCreate; the filter provider is attached here so
        // getFilteredContactList can reach the attached activity's content resolver.
        setListAdapter(mAdapter);
        mAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                return getFilteredContactList(constraint);
            }
        });
        // Fast scroll uses the adapter's SectionIndexer to jump between alphabet sections.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            getListView().setFastScrollEnabled(true);
            getListView().setFastScrollAlwaysVisible(true);
        }
        getListView().setOnItemClickListener(this);
        // Pauses thumbnail decoding while the list flings or is dragged and resumes it when
        // scrolling stops, so image work doesn't compete with scrolling.
        getListView().setOnScrollListener(new AbsListView.OnScrollListener(){
        @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
            
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_TOUCH_SCROLL){
                    mImageLoader.setPauseWork(true);
                }else {
                    mImageLoader.setPauseWork(false);
                }
            }
        });

        // The loader starts only when no checked row was restored; once started it delivers its
        // cursor to onLoadFinished.
        if (mPreviouslySelectedSearchItem == 0) {
            getLoaderManager().initLoader(ContactsQuery.QUERY_ID, null, this);
        }
    }
    
    // Fragment attach
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    // Fragment pause
    @Override
    public void onPause() {
        // Clears any scroll pause so image loading isn't left stuck when the fragment comes back.
        super.onPause();
        mImageLoader.setPauseWork(false);
    }
    
    // Click event
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // bindView stores the contact _ID as the name view's tag, which is how a row leads to its
        // phone records.
        TextView nameText = view.findViewById(R.id.txtCLContactName);
        String getContactID = nameText.getTag().toString();
        
        // Define return params
        HashMap<String, String> outPutParams = new HashMap<String, String>();
        
        // Get the Contacts and separate phone numbers
        Cursor contacts = getActivity().getContentResolver().query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { getContactID }, null);
            // Holds normalized numbers already added, so one number stored twice in different
            // formats is listed once.
            ArrayList<String> duplicatesNumberChecker = new ArrayList<String>();
            
            while (contacts.moveToNext()) {
                // Find Phone Type and convert it to string
                String phoneType = "";
                // Provider phone types are turned into localized labels; any type not listed,
                // custom labels included, becomes "Other".
                int phoneTypeInt = contacts.getInt(contacts.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE));
                             
                switch (phoneTypeInt) {
                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                        phoneType = getString(R.string.phoneTypeHome);
                    break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                        phoneType = getString(R.string.phoneTypeMobile);
                    break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                        phoneType = getString(R.string.phoneTypeWork);
                    break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                        phoneType = getString(R.string.phoneTypeWorkFax);
                    break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                        phoneType = getString(R.string.phoneTypeHomeFax);
                    break;
                    default:
                        phoneType = getString(R.string.phoneTypeOther);
                }
                // Get the phone numbers
                String callerPhone = contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Remove white spaces, dashes, parentheses and dots from the numbers
                callerPhone = callerPhone.toString().replaceAll("[\\s\\-().]", "");
                // Compare numbers to filter duplicates
                if (!duplicatesNumberChecker.contains(callerPhone)) {
                    duplicatesNumberChecker.add(callerPhone);
                    // Format the phone numbers
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    // The formatter is fed one character at a time and returns the full text so
                    // far, so the value after the last digit is the whole number formatted for the
                    // US region.
                    AsYouTypeFormatter formatter = phoneUtil.getAsYouTypeFormatter("US");
                    char[] callerCharArray = callerPhone.toCharArray();
                    String formattedNum = "";
                    if (callerCharArray != null) {
                        for (char num : callerCharArray) {
                            formattedNum = formatter.inputDigit(num);
                        }
                    }
                    // Consecutive keys so that skipped duplicates leave no gaps
                    outPutParams.put("Phone " + outPutParams.size(), phoneType + ": " +formattedNum);
                }
            }
        // The phone cursor is closed once all rows are read; the numbers live on only as "Type:
        // number" strings.
        contacts.close();
        String displayNum = "";
        
        // Concatenate formatted numbers
        for (int countPhone = 0; countPhone < outPutParams.size(); countPhone++) {
            // Keys run from "Phone 0" up to size minus one, so reading them in order keeps the
            // provider's row order; each entry ends with a newline for the split below.
            displayNum = displayNum + outPutParams.get("Phone " + countPhone) + "\n";
        }

        // regEx
        Pattern regExNumberFormatter = Pattern.compile("(.*?)\n");
        Matcher regExNumberFormatterMatcher = regExNumberFormatter.matcher(displayNum);
        
        // Assign to different array and process
        ArrayList<String> splitNumbers = new ArrayList<String>();
        // Loop to split regEx
        while (regExNumberFormatterMatcher.find()) {
            splitNumbers.add(regExNumberFormatterMatcher.group(1));
        }
        
        // Call appropriate methods
        if (splitNumbers.size() >= 2){
            showMultiNumbersContactsDialog(nameText.getText().toString(), splitNumbers.toArray(new String[splitNumbers.size()]));
        } else {
            if (MainActivity.isInstanciated()){
                String splitString = splitNumbers.get(0);
                // Splitting "Mobile: (555) 123-4567" on ':' gives "Mobile" and " (555) 123-4567";
                // the second part, with its leading space, becomes the keypad number.
                String phone[] = splitString.split("[:]");
                MainActivity.instance().phoneNum = phone[1];
                MainActivity.currentPage = getString(R.string.keypadPageTitle);
                MainActivity.instance().switchContent(new KeypadFragment());
            }
        }
    }
    
    // Bundle savedInstanceState
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves state only while a search term is set, so an unfiltered list restores with
        // position 0 and the loader restarts.
        if (!TextUtils.isEmpty(mSearchTerm)) {
            outState.putString(SearchManager.QUERY, mSearchTerm);
            outState.putInt(STATE_PREVIOUSLY_SELECTED_KEY, getListView().getCheckedItemPosition());
        }
    }
    
    // Loader - Contacts Query
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        if (id == ContactsQuery.QUERY_ID) {
            Uri contentUri;

            // With a search term the provider's filter URI gets the encoded term appended; either
            // URI is narrowed further by the phone-number selection and sorted by the sort key.
            if (mSearchTerm == null) {
                contentUri = ContactsQuery.CONTENT_URI;
            } else {
                contentUri = Uri.withAppendedPath(ContactsQuery.FILTER_URI,
                        Uri.encode(mSearchTerm));
            }

            cursorLoader = new CursorLoader(getActivity(), contentUri,
                ContactsQuery.PROJECTION, ContactsQuery.SELECTION, null, ContactsQuery.SORT_ORDER);
        } else {
            // Unknown ids are logged and get a null loader.
            Log.e(TAG, "onCreateLoader - incorrect ID provided (" + id + ")");
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        int id = cursorLoader.getId();
        
        if (id == ContactsQuery.QUERY_ID) {
            // Once the adapter has taken the new cursor, the old one is closed here.
            Cursor old = mAdapter.swapCursor(cursor);
            if (old != null) {
                old.close();
            }
        }
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        if (cursorLoader.getId() == ContactsQuery.QUERY_ID) {
            // The adapter's swapCursor ignores null, so this call leaves the current cursor
            // attached and returns null.
            mAdapter.swapCursor(null);
        }
    }
    
    // ContactsAdapter Class
    private class ContactsAdapter extends CursorAdapter implements SectionIndexer {

        /**
         * Scratch buffer for the previous row's name in the separator check; reused for every
         * bind.
         */
        private final CharArrayBuffer mBuffer = new CharArrayBuffer(128);
        private static final int STATE_UNKNOWN = 0;
        private static final int STATE_SECTIONED_CELL = 1;
        private static final int STATE_REGULAR_CELL = 2;
        /**
         * One entry per cursor row: unknown, separator shown, or no separator. Once a row is
         * decided, its result is reused on later binds.
         */
        private int[] mCellStates;
        private LayoutInflater mInflater;
        private AlphabetIndexer mAlphabetIndexer;
        
        public ContactsAdapter(Context context) {
            // Starts with no cursor; rows appear only after swapCursor receives the loader's or
            // filter's cursor.
            super(context, null, 0);
            mInflater = LayoutInflater.from(context);
            
            // Alphabet string taken from resources; the indexer reads the SORT_KEY column, so
            // sections follow the query's sort order.
            String alphbet = context.getString(R.string.contactAlphabet);
            mAlphabetIndexer = new AlphabetIndexer(null, ContactsQuery.SORT_KEY, alphbet);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewgroup) {
           // The ViewHolder keeps the child views so bindView needs no lookups; its own title
           // buffer holds the current row's name.
           View itemLayout = mInflater.inflate(R.layout.psip_contact_list, viewgroup, false);
           ViewHolder holder = new ViewHolder();
           holder.displayName = itemLayout.findViewById(R.id.txtCLContactName);
           holder.separator = itemLayout.findViewById(R.id.txtCLContactSeparator);
           holder.displayFav = itemLayout.findViewById(R.id.imbCLContactFav);
           holder.icon = itemLayout.findViewById(android.R.id.icon);
           itemLayout.setTag(holder);
           // Each inflation also resets the separator cache to the current cursor's size, so
           // cached states are recomputed on later binds.
           mCellStates = cursor == null ? null : new int[cursor.getCount()];
           return itemLayout;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
               final ViewHolder holder = (ViewHolder) view.getTag();
               
               final String displayName = cursor.getString(ContactsQuery.DISPLAY_NAME);
               final String contactId = cursor.getString(ContactsQuery.ID);
               final String mPhotoThumbnailData = cursor.getString(ContactsQuery.PHOTO_THUMBNAIL_DATA);
               holder.displayName.setText(displayName);
               // The contact _ID on the name view is what onItemClick reads to query phone
               // numbers.
               holder.displayName.setTag(cursor.getString(ContactsQuery.ID));
               // STARRED comes back as the string "1" for favourites; the Integer tag 1 or 0
               // records the shown state for the click handler.
               if (cursor.getString(ContactsQuery.ISFAV).equals("1")){
                   holder.displayFav.setImageResource(R.drawable.contact_fav_icon);
                   holder.displayFav.setTag(1);
               }else{
                   holder.displayFav.setImageResource(R.drawable.contact_not_fav_icon);
                   holder.displayFav.setTag(0);
               }
               // Toggling writes STARRED for this contact through the content resolver, then flips
               // the icon and tag locally without waiting for a requery.
               holder.displayFav.setOnClickListener(new View.OnClickListener() {
                    @Override
                  public void onClick(View view) {
                        if (holder.displayFav.getTag().equals(1)){
                            ContentValues cv = new ContentValues();
                            cv.put(ContactsContract.Contacts.STARRED, 0);
                            String[] selSelecArgs = {contactId};
                            // The update matches on the contact's _id, so only this contact changes.
                            getActivity().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, cv, "_id= ?", selSelecArgs);
                            holder.displayFav.setImageResource(R.drawable.contact_not_fav_icon);
                            holder.displayFav.setTag(0);
                        }else if (holder.displayFav.getTag().equals(0)){
                            ContentValues cv = new ContentValues();
                            cv.put(ContactsContract.Contacts.STARRED, 1);
                            String[] selSelecArgs = {contactId};
                            getActivity().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, cv, "_id= ?", selSelecArgs);
                            holder.displayFav.setImageResource(R.drawable.contact_fav_icon);
                            holder.displayFav.setTag(1);
                        }
                  }
               });
               // Hands the photo-column string to the image loader, which later calls
               // processBitmap and loadContactPhotoThumbnail with it.
               mImageLoader.loadImage(mPhotoThumbnailData, holder.icon);

               // Load the separator
               final int position = cursor.getPosition();
               boolean showSeparator = false;
               // The current row's name goes into the holder's buffer; its first character becomes
               // the separator text.
               cursor.copyStringToBuffer(ContactsQuery.DISPLAY_NAME, holder.titleBuffer);
               switch (mCellStates[position]) {
               case STATE_SECTIONED_CELL:
                   showSeparator = true;
                   break;
               case STATE_REGULAR_CELL:
                   showSeparator = false;
                   break;
               case STATE_UNKNOWN:
               default:
                   // Row 0 always gets a separator. Other rows peek at the previous name: "alice"
                   // then "Bob" compares 'A' with 'B' and shows a separator, while "Anna" then
                   // "adam" does not.
                   if (position == 0) {
                       showSeparator = true;
                   } else {
                       cursor.moveToPosition(position - 1);
                       cursor.copyStringToBuffer(ContactsQuery.DISPLAY_NAME, mBuffer);
                       // The cursor is moved back because CursorAdapter expects it at the bound
                       // position after bindView returns.
                       cursor.moveToPosition(position);
                       // A row whose own or previous name is empty never shows a separator.
                       if (mBuffer.sizeCopied == 0 ||  holder.titleBuffer.sizeCopied == 0) {
                           showSeparator = false;
                       } else {
                           final char curFirstChar = Character.toUpperCase(mBuffer.data[0]);
                           final char newFirstChar = Character.toUpperCase(holder.titleBuffer.data[0]);
                           showSeparator = curFirstChar != newFirstChar;
                       }
                   }
                   // Stores the result so this row skips the peek on later binds until the cache
                   // is replaced.
                   mCellStates[position] = showSeparator ? STATE_SECTIONED_CELL : STATE_REGULAR_CELL;
                   break;
               }
               if (showSeparator) {
                   // Shows the name's first character unchanged, so "bob" displays "b" even though
                   // the comparison uppercases.
                   holder.separator.setText(holder.titleBuffer.data, 0, 1);
                   holder.separator.setVisibility(View.VISIBLE);
               } else {
                   holder.separator.setVisibility(View.GONE);
               }
        }

        @Override
        public Cursor swapCursor(Cursor cursor) {
            // A null or closed cursor is ignored: the adapter keeps its current cursor and the
            // caller gets null instead of an old cursor to close.
            if (cursor == null || cursor.isClosed()) {
               return null;
            }
            
            // The indexer and a fresh state array are updated before the swap, so section lookups
            // and separator states match the new rows.
            mAlphabetIndexer.setCursor(cursor);
            mCellStates = new int[cursor.getCount()];
            return super.swapCursor(cursor);
        }

        @Override
        public int getCount() {
            // Reports an empty list until a cursor arrives.
            if (getCursor() == null) {
               return 0;
            }
            return super.getCount();
        }

        @Override
        public Object[] getSections() {
            return mAlphabetIndexer.getSections();
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            // Without a cursor, every section maps to position 0, and the next method maps every
            // position to section 0.
            if (getCursor() == null){
                return 0;
            }
            return mAlphabetIndexer.getPositionForSection(sectionIndex);
        }

        @Override
        public int getSectionForPosition(int position) {
            if (getCursor() == null){
                return 0;
            }
            return mAlphabetIndexer.getSectionForPosition(position);
        }

        private class ViewHolder {
           TextView displayName;
           TextView separator;
           ImageButton displayFav;
           ImageView icon;
           public CharArrayBuffer titleBuffer = new CharArrayBuffer(128);
           ViewHolder() { }
        }
    }
    
    // List item height used as the thumbnail size
    private int getListPreferredItemHeight() {
        // Resolves the theme's preferred list item height and converts it to pixels with the
        // display metrics; the result sizes the thumbnails.
        final TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
        final DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (int) typedValue.getDimension(metrics);
    }
    // Contacts Photo Thumbnail
    private Bitmap loadContactPhotoThumbnail(String photoData, int imageSize) {
        // A detached fragment has no content resolver to use, so no bitmap is produced and the
        // loader keeps its placeholder.
        if (!isAdded() || getActivity() == null) {
            return null;
        }
        
        Bitmap mContactsRoundBitmap = null;
        // Instantiate an InputStream object
        InputStream mInputStream = null;
        
        try {
            Uri PhotoURI = null;
            // On Honeycomb and later the column holds a thumbnail URI; earlier, it holds the
            // contact _ID, which is turned into that contact's photo URI.
            if (Utils.hasHoneycomb()) {
                PhotoURI = Uri.parse(photoData);
            } else {
                final Uri contactUri = Uri.withAppendedPath(Contacts.CONTENT_URI, photoData);
                PhotoURI = Uri.withAppendedPath(contactUri, Contacts.Photo.CONTENT_DIRECTORY);
            }
            ContentResolver cr = getActivity().getContentResolver(); 
            mInputStream = cr.openInputStream(PhotoURI);            
            Bitmap mOriginalBitmap = BitmapFactory.decodeStream(mInputStream);
            // The decoded photo is turned into a rounded bitmap, which is what the list shows.
            mContactsRoundBitmap = Utils.getRoundedShape(mOriginalBitmap, 100);
        } catch (FileNotFoundException e){
            // No photo for this contact
        } finally {
            // The stream is closed on every path, including after a decode failure.
            try {
                if (mInputStream != null){
                    mInputStream.close();
                }
            } catch(IOException e){
                // Ignore close failure
            }
        }
        return mContactsRoundBitmap;
    }
    
    // getFilterList - select only contacts with phone numbers
    private Cursor getFilteredContactList(CharSequence constraint) {
        Cursor listCursor = null;
        Uri uri = ContactsQuery.CONTENT_URI;
        // Non-empty text does a prefix match on display name; empty or null text returns every
        // contact that has a phone number, in the same sort order.
        if (constraint != null && constraint.length() != 0) {
            String findVal = constraint.toString() + "%";
            listCursor =
                getActivity().getContentResolver().query(uri, ContactsQuery.PROJECTION,
                        ContactsQuery.SELECTION_FILTER, new String[] { findVal }, ContactsQuery.SORT_ORDER);
        } else {
            listCursor = getActivity().getContentResolver().query(uri, ContactsQuery.PROJECTION,
                ContactsQuery.SELECTION, null, ContactsQuery.SORT_ORDER);
        }
        return listCursor;
    }
    
    // getting Number Item List
    void showMultiNumbersContactsDialog(String contactName, String[] getMultiContactsNumbers) {
        // The list shows each "Type: number" entry; picking one ends the same way as a
        // single-number tap in onItemClick.
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        builderSingle.setTitle(contactName);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>
        (getActivity(), android.R.layout.select_dialog_singlechoice);
        for (int countPhone = 0; countPhone < getMultiContactsNumbers.length; countPhone++) {
            arrayAdapter.add(getMultiContactsNumbers[countPhone]);
        }
        builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String strName = arrayAdapter.getItem(which);
                // Takes the part after the colon, e.g. " 555-0100" from "Home: 555-0100", stores
                // it as MainActivity's phone number and opens the keypad.
                String phone[] = strName.split("[:]");
                MainActivity.instance().phoneNum = phone[1];
                MainActivity.currentPage = getString(R.string.keypadPageTitle);
                MainActivity.instance().switchContent(new KeypadFragment());
                dialog.dismiss();
            }
        });
        builderSingle.show();
    }
}
