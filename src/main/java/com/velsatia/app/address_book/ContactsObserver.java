package com.velsatia.app.address_book;

import android.content.Context;
import android.database.ContentObserver;

/**
 * Watches the phone contacts (registered by BaseApplication on Phone.CONTENT_URI). Every change
 * starts a sync of the new and edited contacts.
 */
public class ContactsObserver extends ContentObserver {
    private final Context context;

    public ContactsObserver(Context context) {
        super(null);
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange) {
        AddressBookSyncIntentService.startSyncNew(context, AddressBookSyncIntentService.Source.SYNC_SOURCE_WATCHER);
    }
}
