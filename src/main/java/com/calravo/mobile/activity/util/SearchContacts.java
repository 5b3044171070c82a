/*
 * Looks up a phone number in the device contacts and returns the results as a list of strings that
 * callers read by position. In "Recent" mode the list always holds seven entries: name, number,
 * type label, current time, contact id, call type and cost. A number with no matching contact gets
 * "Unknown", the formatted number, an empty type and id "0". In "GetInfo" mode the list holds the
 * name and the given number only when a contact matches; otherwise it is empty. Any other mode
 * also returns an empty list.
 */
package com.calravo.mobile.activity.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.calravo.mobile.activity.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SearchContacts {
    public static ArrayList<String> searchContacts(Context c, String number, String typeOfCheck, String callType, String callCost) {
        ArrayList<String> contactInfo = new ArrayList<String>();
        SimpleDateFormat sdf = null;
        String name = "Unknown";

        ContentResolver cr = c.getContentResolver();
        // The number is URI-encoded so that characters such as + or # stay in the lookup path.
        Cursor rCur = cr.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[]{ContactsContract.PhoneLookup._ID,ContactsContract.PhoneLookup.DISPLAY_NAME,ContactsContract.PhoneLookup.NUMBER,ContactsContract.PhoneLookup.TYPE},
                null, null, null);

        if (typeOfCheck.equals("Recent")) {
            String phoneNumber;
            String phoneType = "";
            String id = "0";

            // The time recorded is when this lookup runs, with the hour unpadded, an AM/PM marker
            // and the full month name.
            sdf = new SimpleDateFormat("h:mm aa MMMM dd, yyyy", Locale.getDefault());
            String formattedDate = sdf.format(new Date());

            // When several contacts share the number, only the first row is used.
            if (rCur.getCount() > 0) {
                rCur.moveToFirst();

                id = rCur.getString(rCur.getColumnIndex(ContactsContract.PhoneLookup._ID));
                name = rCur.getString(rCur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                phoneNumber = rCur.getString(rCur.getColumnIndex(ContactsContract.PhoneLookup.NUMBER));

                // This throws if the TYPE column is missing, whereas getColumnIndex on the other
                // columns returns -1 instead.
                switch (rCur.getInt(rCur.getColumnIndexOrThrow(ContactsContract.PhoneLookup.TYPE))) {
                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                        phoneType = c.getString(R.string.phoneTypeWorkFax);
                        break;

                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                        phoneType = c.getString(R.string.phoneTypeHome);
                        break;

                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                        phoneType = c.getString(R.string.phoneTypeMobile);
                        break;

                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                        phoneType = c.getString(R.string.phoneTypeWork);
                        break;

                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                        phoneType = c.getString(R.string.phoneTypeHomeFax);
                        break;

                    // Custom types and any type not listed above get the "other" label.
                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                    default:
                        phoneType = c.getString(R.string.phoneTypeOther);
                }

                contactInfo.add(name);
                contactInfo.add(phoneNumber);
                contactInfo.add(phoneType);
                contactInfo.add(formattedDate);
                contactInfo.add(id);
                contactInfo.add(callType);
                contactInfo.add(callCost);
            } else {
                contactInfo.add(name);
                // For a number with no matching contact, the formatted input number stands in for
                // the contact's stored one.
                contactInfo.add(PhoneNumberUtils.formatNumber(number));
                contactInfo.add("");
                contactInfo.add(formattedDate);
                contactInfo.add(id);
                contactInfo.add(callType);
                contactInfo.add(callCost);
            }
        } else if (typeOfCheck.equals("GetInfo")) {
            if (rCur.getCount() > 0) {
                rCur.moveToFirst();
                name = rCur.getString(rCur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                contactInfo.add(name);
                contactInfo.add(number);
            }
        }
        // The cursor is closed on every branch, including modes that match neither check.
        rCur.close();
        return contactInfo;
    }
}
