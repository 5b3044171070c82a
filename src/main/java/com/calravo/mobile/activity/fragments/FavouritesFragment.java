/*
 * Lists the device contacts that are starred and have a phone number, and lets the user toggle the
 * star or send a number to the keypad page. The loader queries the contacts provider with
 * FavouritesQuery, and onLoadFinished swaps the cursor into FavouritesAdapter. bindView runs a
 * second query per contact for its phone numbers, removes duplicates, formats them and writes them
 * as "Type: number" lines. onItemClick parses those same lines back out of the row's text, so the
 * text format is what links binding to clicks. Contact thumbnails load through an ImageLoader,
 * which is paused while the list flings.
 */
package com.calravo.mobile.activity.fragments;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.util.ImageLoader;
import com.calravo.mobile.activity.util.Utils;
import com.calravo.mobile.activity.util.WindowTitle;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FavouritesFragment extends ListFragment implements
AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

   private static final String TAG = "FavouritesListFragment";

   /**
    * Created in onCreate with no cursor; it only gets data once the loader delivers one.
    */
   private FavouritesAdapter mAdapter; // The main query adapter
   private ImageLoader mImageLoader; // Handles loading the contact image in a background thread

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setHasOptionsMenu(true);

      mAdapter = new FavouritesAdapter(getActivity());

      // The target image size is the theme's list item height. processBitmap receives the
      // photoData string that bindView passes to loadImage and turns it into a bitmap through
      // loadContactPhotoThumbnail.
      mImageLoader = new ImageLoader(getActivity(), getListPreferredItemHeight()) {
         @Override
         protected Bitmap processBitmap(Object data) {
            return loadContactPhotoThumbnail((String) data, getImageSize());
         }
      };

      // The placeholder drawable is shown in each icon until its thumbnail has loaded.
      mImageLoader.setLoadingImage(R.drawable.incoming_call_nopic);

      mImageLoader.addImageCache(getActivity().getSupportFragmentManager(), 0.1f);

   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      WindowTitle.setChildWindowTitle(getString(R.string.favouritePageTitle));
      return inflater.inflate(R.layout.psip_favourite, container, false);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // Set up ListView, assign adapter and set some listeners. The adapter was previously
      // created in onCreate().
      setListAdapter(mAdapter);
      // Fast scroll is only turned on at API level 11 (HONEYCOMB) and above.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
         getListView().setFastScrollEnabled(true);
      }
      getListView().setOnItemClickListener(this);
      // Image loading pauses only during a fling and resumes for any other scroll state, so rows
      // settle before photos are decoded.
      getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
         @Override
         public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            // Pause disk cache access to ensure smoother scrolling
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
               mImageLoader.setPauseWork(true);
            } else {
               mImageLoader.setPauseWork(false);
            }
         }

         @Override
         public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
         }
      });

      // Starts the contacts query; results arrive through onCreateLoader, onLoadFinished and
      // onLoaderReset below.
      getLoaderManager().initLoader(FavouritesQuery.QUERY_ID, null, this);
   }

   @Override
   public void onPause() {
      super.onPause();
      // Resumes loader work on pause so it does not stay paused if the user leaves mid-fling.
      mImageLoader.setPauseWork(false);
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
   }

   @SuppressLint("InlinedApi")
   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      // Any ID other than QUERY_ID is logged and gets a null loader.
      CursorLoader cursorLoader = null;
      if (id == FavouritesQuery.QUERY_ID) {
         Uri contentUri = FavouritesQuery.CONTENT_URI;

         // No selection arguments are needed because SELECTION is a literal condition on
         // has_phone_number and starred.
         cursorLoader = new CursorLoader(getActivity(), contentUri,
               FavouritesQuery.PROJECTION,
               FavouritesQuery.SELECTION,
               null, // selectionArgs
               FavouritesQuery.SORT_ORDER);
      } else {
         Log.e(TAG, "onCreateLoader - incorrect ID provided (" + id + ")");
      }
      return cursorLoader;
   }


   @Override
   public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
      // The cursor is swapped in only for this fragment's own query ID.
      if (loader.getId() == FavouritesQuery.QUERY_ID) {
         // This swaps the new cursor into the adapter.
         mAdapter.swapCursor(data);
      }
   }


   @Override
   public void onLoaderReset(Loader<Cursor> loader) {
      if (loader.getId() == FavouritesQuery.QUERY_ID) {
         // When the loader is being reset, clear the cursor from the adapter. This allows the
         // cursor resources to be freed.
         mAdapter.swapCursor(null);
      }
   }

   /**
    * Converts the theme's listPreferredItemHeight into pixels for the image loader. For example,
    * 48dp at a display density of 2.0 gives 96 pixels.
    */
   private int getListPreferredItemHeight() {
      final TypedValue typedValue = new TypedValue();
      // Resolve list item preferred height theme attribute into typedValue
      getActivity().getTheme().resolveAttribute(
            android.R.attr.listPreferredItemHeight, typedValue, true);

      // Create a new DisplayMetrics object
      final DisplayMetrics metrics = new DisplayMetrics();
      // Populate the DisplayMetrics
      getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
      return (int) typedValue.getDimension(metrics);
   }


   /**
    * Runs on the image loader's background thread. It returns null when the fragment is detached,
    * when no photo file exists, or when no file descriptor is available; otherwise it returns a
    * rounded, down-sampled bitmap of about imageSize pixels.
    */
   private Bitmap loadContactPhotoThumbnail(String photoData, int imageSize) {
      // Ensures the Fragment is still added to an activity. As this method is called in a
      // background thread, there's the possibility the Fragment is no longer attached and
      // added to an activity. If so, no need to spend resources loading the contact photo.
      if (!isAdded() || getActivity() == null) {
         return null;
      }

      AssetFileDescriptor afd = null;
      Bitmap thumbnailBitmap = null;

      try {

         Uri thumbUri;
         // What photoData holds depends on the API level, matching column 3 of PROJECTION. From
         // HONEYCOMB on it is a thumbnail URI to parse; before that it is the contact _ID, which
         // is used to build the contact's photo sub-path.
         if (Utils.hasHoneycomb()) {
            // Uses the thumbnail URI string to construct the URI for the thumbnail image
            thumbUri = Uri.parse(photoData);
         } else {
            final Uri contactUri = Uri.withAppendedPath(
                  ContactsContract.Contacts.CONTENT_URI, photoData);
            // Creates a photo URI by appending the content URI of the contact with
            // Contacts.Photo.CONTENT_DIRECTORY.
            thumbUri = Uri.withAppendedPath(contactUri,
                  ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
         }

         // A missing photo makes this throw FileNotFoundException, which the catch below absorbs
         // so the method returns null and the placeholder stays.
         afd = getActivity().getContentResolver().openAssetFileDescriptor(thumbUri, "r");

         // Retrieves a file descriptor from the AssetFileDescriptor. This file descriptor can
         // be used to read the data in the file.
         final FileDescriptor fileDescriptor = afd.getFileDescriptor();
         if (fileDescriptor != null) {
            thumbnailBitmap = Utils.getRoundedShape(ImageLoader.decodeSampledBitmapFromDescriptor(
                  fileDescriptor, imageSize, imageSize), 100);
         }
      } catch (FileNotFoundException e) {
         // Them contact photo could not be found
      } finally {
         // Once complete, closes the AssetFileDescriptor
         if (afd != null) {
            try {
               afd.close();
            } catch (IOException e) {
            }
         }
      }

      return thumbnailBitmap;
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View vi, int position, long id) {
      TextView favouriteName = vi.findViewById(R.id.txtFavouriteName);
      TextView favouriteNum = vi.findViewById(R.id.txtFavouriteNum);

      //Check whether it is multi-numbers contact
      Pattern pattern = Pattern.compile("(.*?)\n");
      Matcher matcher = pattern.matcher(favouriteNum.getText());

      ArrayList<String> phoneList = new ArrayList<String>();
      while (matcher.find()) {
         phoneList.add(matcher.group(1));
      }

      //if more than two numbers
      if (phoneList.size() >= 2) {
         // Two or more numbers open a dialog to choose one; a single number goes straight to the
         // keypad.
         showMultiNumbersContactsDialog(favouriteName.getText().toString(), phoneList.toArray(new String[phoneList.size()]));
      } else if (MainActivity.isInstanciated()) {
         //get phone number and change fragment page
         String[] phone = favouriteNum.getText().toString().split("[:]");
         MainActivity.instance().phoneNum = phone[1];

         // The shared MainActivity state (the current page title and the selected position 0) is
         // set before the content is switched to the keypad.
         MainActivity.currentPage = getString(R.string.keypadPageTitle);
         MainActivity.lastSelectedPos = 0;

         MainActivity.instance().switchContent(new KeypadFragment());
      }
   }

   /**
    * Shows each "Type: number" line as a single-choice item. Picking one takes the text after its
    * colon as the number and switches to the keypad the same way onItemClick does; cancel only
    * dismisses the dialog.
    */
   void showMultiNumbersContactsDialog(String contactName, String[] phoneNumbers) {

      AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
      builderSingle.setTitle(contactName);

      final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);

      for (int countPhone = 0; countPhone < phoneNumbers.length; countPhone++) {
         arrayAdapter.add(phoneNumbers[countPhone]);
      }

      builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
         }
      });

      builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            String[] phone = arrayAdapter.getItem(which).split("[:]");
            MainActivity.instance().phoneNum = phone[1];

            MainActivity.currentPage = getString(R.string.keypadPageTitle);
            MainActivity.lastSelectedPos = 0;

            MainActivity.instance().switchContent(new KeypadFragment());
            dialog.dismiss();
         }
      });
      builderSingle.show();
   }

   /**
    * Built with a null cursor and flags 0, so the adapter does no requerying of its own; the
    * loader supplies and replaces the cursor.
    */
   private class FavouritesAdapter extends CursorAdapter {

      private LayoutInflater mInflater;

      public FavouritesAdapter(Context context) {
         super(context, null, 0);

         mInflater = LayoutInflater.from(context);
      }

      @Override
      public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
         final View itemLayout = mInflater.inflate(R.layout.psip_favourite_list, viewGroup, false);

         final ViewHolder holder = new ViewHolder();

         holder.displayName = itemLayout.findViewById(R.id.txtFavouriteName);
         holder.displayNum = itemLayout.findViewById(R.id.txtFavouriteNum);
         holder.displayFav = itemLayout.findViewById(R.id.txtFavouriteFav);
         holder.icon = itemLayout.findViewById(android.R.id.icon);

         itemLayout.setTag(holder);

         return itemLayout;
      }

      @Override
      public void bindView(View view, Context context, Cursor cursor) {
         final ViewHolder holder = (ViewHolder) view.getTag();

         // Column indexes are the positions defined in FavouritesQuery and must stay in step with
         // PROJECTION order.
         final String displayName = cursor.getString(FavouritesQuery.DISPLAY_NAME);
         final String contactId = cursor.getString(FavouritesQuery.ID);
         HashMap<String, String> map = new HashMap<String, String>();
         String displayNum = "";
         final String photoData = cursor.getString(FavouritesQuery.PHOTO_THUMBNAIL_DATA);

         ContentResolver cr = context.getContentResolver();
         // A separate phone query runs on each bind, returning every phone row whose CONTACT_ID
         // equals this contact's _ID. It is closed after the loop.
         Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
               null,
               ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
               new String[]{cursor.getString(FavouritesQuery.ID)}, null);

         // Numbers are compared after stripping, so "(12) 3-4" and "12.34" both become "1234" and
         // only the first is kept.
         ArrayList<String> seenNumbers = new ArrayList<String>();
         while (phones.moveToNext()) {
            String phoneNumberType;
            // Phone types without a match in the switch, including custom types, are labelled as
            // Other.
            int phoneNumberTypeInt = phones.getInt(phones.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE));
            switch (phoneNumberTypeInt) {
               case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                  phoneNumberType = getString(R.string.phoneTypeHome);
                  break;
               case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                  phoneNumberType = getString(R.string.phoneTypeMobile);
                  break;
               case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                  phoneNumberType = getString(R.string.phoneTypeWork);
                  break;
               case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                  phoneNumberType = getString(R.string.phoneTypeWorkFax);
                  break;
               case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                  phoneNumberType = getString(R.string.phoneTypeHomeFax);
                  break;
               default:
                  phoneNumberType = getString(R.string.phoneTypeOther);
                  break;
            }

            //strip whitespace, dashes, parentheses and dots from the number
            String phoneNum = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // Removes whitespace, dashes, parentheses and dots so that differently written copies
            // of the same number compare equal.
            phoneNum = phoneNum.toString().replaceAll("[\\s\\-().]", "");

            //check whether previous phone numbers not matched to current
            if (!seenNumbers.contains(phoneNum)) {
               seenNumbers.add(phoneNum);
               PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
               // The formatter works as if the region were US. inputDigit returns the whole number
               // formatted so far, so the value left after the last character is the full
               // formatted number; an empty number leaves an empty string.
               AsYouTypeFormatter formatter = phoneUtil.getAsYouTypeFormatter("US");
               char[] callerCharArray = phoneNum.toCharArray();
               String formattedNum = "";

               if (callerCharArray != null) {
                  for (char num : callerCharArray) {
                     formattedNum = formatter.inputDigit(num);
                  }
               }
               // The key uses the map's size before the insert, so the keys run "Phone 0", "Phone
               // 1" and so on with no gaps. That lets the loop below rebuild the lines in the
               // order they were found.
               map.put("Phone " + map.size(), phoneNumberType + ": " + formattedNum);
            }
         }

         phones.close();

         for (int i = 0; i < map.size(); i++) {
            // Each line ends with "\n", which is the format onItemClick's pattern depends on.
            displayNum += map.get("Phone " + i) + "\n";
         }

         holder.displayName.setText(displayName);
         holder.displayNum.setText(displayNum);

         // ISFAV reads the STARRED column. The tag holds the star state that the click listener
         // checks to decide whether to set STARRED to 0 or 1.
         if (cursor.getString(FavouritesQuery.ISFAV).equals("1")) {
            holder.displayFav.setImageResource(R.drawable.contact_fav_icon);
            holder.displayFav.setTag(1);
         } else {
            holder.displayFav.setImageResource(R.drawable.contact_not_fav_icon);
            holder.displayFav.setTag(0);
         }

         // The STARRED update matches the contact by its _id, so only this contact changes. Once a
         // contact is unstarred, it no longer matches SELECTION, and the loader's
         // reload drops it from the list.
         holder.displayFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vi) {
               if (holder.displayFav.getTag().equals(1)) {
                  ContentValues values = new ContentValues();
                  String selection = ContactsContract.Contacts._ID + "= ?";
                  String[] selectionArgs = {contactId};

                  values.put(ContactsContract.Contacts.STARRED, 0);

                  getActivity().getContentResolver().update(
                        ContactsContract.Contacts.CONTENT_URI,
                        values,
                        selection,
                        selectionArgs
                  );
                  holder.displayFav.setImageResource(R.drawable.contact_not_fav_icon);
               } else if (holder.displayFav.getTag().equals(0)) {
                  ContentValues values = new ContentValues();
                  String selection = ContactsContract.Contacts._ID + "= ?";
                  String[] selectionArgs = {contactId};

                  values.put(ContactsContract.Contacts.STARRED, 1);

                  getActivity().getContentResolver().update(
                        ContactsContract.Contacts.CONTENT_URI,
                        values,
                        selection,
                        selectionArgs
                  );
                  holder.displayFav.setImageResource(R.drawable.contact_fav_icon);
               }
            }
         });

         // A lookup URI built from the contact's _ID and LOOKUP_KEY is set on the icon first; the
         // image loader below then shows its placeholder there and later the loaded thumbnail.
         Uri favouriteUri = ContactsContract.Contacts.getLookupUri(cursor.getLong(FavouritesQuery.ID),
               cursor.getString(FavouritesQuery.LOOKUP_KEY));

         holder.icon.setImageURI(favouriteUri);

         // Starts a background thread to load the contact photo thumbnail. Once loaded, the
         // photo is shown on the icon ImageView.
         mImageLoader.loadImage(photoData, holder.icon);
      }

      @Override
      public Cursor swapCursor(Cursor newCursor) {
         return super.swapCursor(newCursor);
      }

      @Override
      public int getCount() {
         // Reports zero rows until the loader has supplied a cursor, and again after onLoaderReset
         // clears it.
         return (getCursor() == null) ? 0 : super.getCount();
      }

      private class ViewHolder {
         TextView displayName;
         TextView displayNum;
         ImageButton displayFav;
         ImageView icon;
      }
   }

   /**
    * Holds the contacts query: the loader ID, the URI, the projection, the selection, the sort
    * order, and the column indexes into the projection. The index constants follow the PROJECTION
    * order exactly, so changing one means changing the other.
    */
   @SuppressLint({"InlinedApi", "NewApi"})
   public interface FavouritesQuery {
      final static int QUERY_ID = 1;
      final static Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;

      //For Android 3.0 and above, use alternative sort and name key
      final static String SORT_ORDER = Utils.hasHoneycomb()
            ? ContactsContract.Contacts.SORT_KEY_PRIMARY
            : ContactsContract.Contacts.DISPLAY_NAME;

      final static String[] PROJECTION = {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.LOOKUP_KEY,
            Utils.hasHoneycomb() ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME,
            Utils.hasHoneycomb() ? ContactsContract.Contacts.PHOTO_THUMBNAIL_URI : ContactsContract.Contacts._ID,
            SORT_ORDER,
            ContactsContract.Contacts.STARRED
      };

      final static int ID = 0;
      final static int LOOKUP_KEY = 1;
      final static int DISPLAY_NAME = 2;
      final static int PHOTO_THUMBNAIL_DATA = 3;
      final static int SORT_KEY = 4;
      final static int ISFAV = 5;

      //List all favourites in the contacts where favourite is true and phone number is available
      final static String SELECTION = "has_phone_number='1' AND starred='1'";
   }

   /**
    * Callback for a host: it receives the URI of a selected favourite and is told when the
    * selection is cleared.
    */
   public interface OnFavouriteInteractionListener {
      public void onFavouriteSelected(Uri conversationUri);

      public void onSelectionCleared();
   }
}
