/*
 * Builds a UserProfile from two independent reads, the AccountManager account names and the
 * display names of the "Me" contact profile. Each read catches its own SecurityException, so a
 * failure in one still lets the other run.
 */
package com.velsatia.app.utilities.user_account_util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the e-mails of the device's accounts and the owner's name from the "Me" profile, off the
 * main thread. A missing permission leaves the matching list empty.
 */
public class UserProfileLoader extends AsyncTaskLoader<AccountUtil.UserProfile> {

    public UserProfileLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // No result is cached, so every start of the loader runs a fresh load.
        forceLoad();
    }

    @Override
    public AccountUtil.UserProfile loadInBackground() {
        List<String> emails = new ArrayList<>();
        List<String> names = new ArrayList<>();
        String primaryEmail = null;
        try {
            for (Account account : AccountManager.get(getContext()).getAccounts()) {
                // Only names that match the e-mail pattern are kept, and repeats are dropped; two
                // accounts of different types with the same address give one entry.
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches() && !emails.contains(account.name)) {
                    emails.add(account.name);
                    // The first Google-type address wins even if it comes after other accounts;
                    // with no Google account, primaryEmail stays null.
                    if (primaryEmail == null && "com.google".equals(account.type))
                        primaryEmail = account.name;
                }
            }
        } catch (SecurityException e) {
            // Whatever e-mails were collected before the exception are kept, and the profile read
            // still runs.
            e.printStackTrace();
        }
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                    new String[]{ContactsContract.Profile.DISPLAY_NAME}, null, null, null);
            // A null cursor leaves names empty.
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(0);
                // Null or blank display names are skipped.
                if (name != null && !name.trim().isEmpty())
                    names.add(name);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return new AccountUtil.UserProfile(emails, names, primaryEmail);
    }
}
