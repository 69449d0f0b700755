/*
 * Reads and writes the device address book through the contacts provider. getName turns a phone
 * number into a display name, isContainPhone builds on it, and saveContact inserts a raw contact
 * and its data rows in one batch. Provider errors never propagate: they are logged and become a
 * null name or a skipped save.
 */
package com.evsaria.OrderingConsole.Utils;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;

/**
 * The phone's address book: callers are looked up by number, and new customers are saved as
 * contacts. Without the contacts permission every lookup finds nothing and nothing is saved.
 */
public class ContactUtil {

    private ContactUtil() {
    }

    /** The display name of the contact with this number, or null. */
    public static String getName(Context context, String phone) {
        // The number is URI-encoded into the path of the PhoneLookup filter URI, which the
        // provider matches against stored numbers.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        try (Cursor c = context.getContentResolver().query(uri, new String[]{PhoneLookup.DISPLAY_NAME},
                null, null, null)) {
            // Only the first matching contact's name is returned; a null cursor or no row gives
            // null.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } catch (SecurityException | IllegalArgumentException e) {
            LogAndToast.w("contacts: " + e.getMessage());
            return null;
        }
    }

    public static boolean isContainPhone(Context context, String phone) {
        // Short-circuits so a null, empty or "null" number never reaches the provider.
        return !OtherUtil.isNullOrEmpty(phone) && getName(context, phone) != null;
    }

    /** Adds a contact with a mobile number, and the note when it is not empty. */
    public static void saveContact(Context context, String name, String phone, String note) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Operation 0 inserts the raw contact with no account. The later rows point back to its
        // new id through withValueBackReference(..., 0), so this insert must stay first in the
        // list.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name)
                .build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, phone)
                .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                .build());
        if (!OtherUtil.isNullOrEmpty(note)) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
                    .withValue(Note.NOTE, note)
                    .build());
        }
        // applyBatch runs all the operations together. Any failure, including a missing
        // permission, is only logged, and the caller gets no result to check.
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            LogAndToast.w("save contact failed: " + e.getMessage());
        }
    }
}
