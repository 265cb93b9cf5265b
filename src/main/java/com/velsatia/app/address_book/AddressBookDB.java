/*
 * Static ActiveAndroid queries and updates over the address book table and the chat-partner table.
 * Rows are found by mobile number for single lookups and for the sync flag. markAllUnsynced clears
 * every synced flag, setSynced sets the flag for one number, and getNonSyncedUsers and
 * isSyncedTableEmpty read the outcome. getAllUsers and getDistinctStarredUsers feed the address
 * book screen's load.
 */
package com.velsatia.app.address_book;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import java.util.List;

public class AddressBookDB {
    public static AddressBookModel getContactByMobile(String mobile) {
        // Returns a detached copy filled from the stored row before that row is marked as an app
        // user, so the copy reports the old flag. A stored false returns false while the row is
        // saved as true. Returns null when no row has this mobile.
        AddressBookModel contact = new Select().from(AddressBookModel.class).where("mobile=?", mobile).executeSingle();
        AddressBookModel model = null;
        if (contact != null) {
            model = new AddressBookModel();

            model.setVelsaTiaUser(contact.isVelsaTiaUser());
            model.setSynced(contact.isSynced());
            model.setContactName(contact.getContactName());
            model.setLookup(contact.getLookup());
            model.setMobile(contact.getMobile());
            model.setStarred(contact.isStarred());
            if (!contact.isVelsaTiaUser()) {
                contact.setVelsaTiaUser(true);
                contact.save();
            }
        }

        return model;
    }

    public static void markAllUnsynced() {
        // A single UPDATE with no where clause, so it touches every row in the table.
        new Update(AddressBookModel.class).set("synced = 0").execute();
    }

    public static void setSynced(String mobile) {
        AddressBookModel currentContact = new Select().from(AddressBookModel.class).where("mobile=?", mobile).executeSingle();
        // Saves only when the flag actually changes, so rows that are already synced are not
        // written again.
        if (currentContact != null && !currentContact.isSynced()) {
            currentContact.setSynced(true);
            currentContact.save();
        }
    }

    public static AddressBookModel findByMobile(String mobile) {
        // A null mobile returns null without running a query.
        if (mobile == null) return null;
        return new Select().from(AddressBookModel.class).where("mobile=?", mobile).executeSingle();
    }

    public static List<AddressBookModel> getNonSyncedUsers() {
        return new Select().from(AddressBookModel.class).where("synced=?", false).execute();
    }

    public static boolean isSyncedTableEmpty() {
        // True when no row has synced set; only the synced column is fetched because only the
        // presence of a row matters.
        return new Select("synced").from(AddressBookModel.class).where("synced=?", true).executeSingle() == null;

    }

    public static List<AddressBookModel> getNonSCUsers() {
        return new Select().from(AddressBookModel.class).where("scuser=?", false).execute();
    }

    public static List<AddressBookModel> getAllUsers() {
        // Rows with scuser true, the app users, come first; order within each group is left to the
        // database.
        return new Select().from(AddressBookModel.class).orderBy("scuser DESC").execute();
    }

    public static List<AddressBookModel> getDistinctStarredUsers() {
        // Only the lookup column is selected, giving one row per distinct lookup among starred
        // contacts, ordered by contact name, so the other fields of the returned models are not
        // read from the table.
        return new Select("lookup").distinct().from(AddressBookModel.class).where("starred=?", true).orderBy("contname").execute();
    }

    public static List<AddressBookModel> getStarredUsers() {
        return new Select().from(AddressBookModel.class).where("starred=?", true).execute();
    }

    public static SweetTalkersModel findSweetTalkerByMobile(String mobile) {
        if (mobile == null) return null;
        return new Select().from(SweetTalkersModel.class).where("mobile=?", mobile).executeSingle();
    }


    public static int getContactCount() {
        Cursor cursor = null;
        // The cursor is closed in finally even if reading fails. COUNT(*) yields one row even for
        // an empty table, with total 0.
        try {
            String selectQuery = "SELECT COUNT(*) as total FROM AddressBookTable";
            cursor = ActiveAndroid.getDatabase().rawQuery(selectQuery, null);

            cursor.moveToFirst();

            return cursor.getInt(cursor.getColumnIndex("total"));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static List<SweetTalkersModel> getSweetTalkers() {
        return new Select().from(SweetTalkersModel.class).execute();
    }

}
