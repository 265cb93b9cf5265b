/*
 * Fills one feed row's initial letter, avatar and message text from a FeedModel, using the
 * "mobile_no" in the feed data to find the sender among the address-book contacts. The nested task
 * first checks the shared ChatArchiveDataProvider.userMap. On a hit it binds the views at once on
 * the calling thread. On a miss it queries AddressBookDB in the background, caches any contact it
 * finds and binds in onPostExecute. populate() is the entry point, and cancelLoading() stops both
 * this task and the contact-image task it started.
 */
package com.velsatia.app.mothership.feed;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsatia.app.R;
import com.velsatia.app.address_book.AddressBookDB;
import com.velsatia.app.address_book.AddressBookModel;
import com.velsatia.app.chat.archive.ChatArchiveDataProvider;
import com.velsatia.app.utilities.TimeLogger;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.widgets.CircularImageView;

import org.json.JSONException;

public class FeedDataProvider {

    public static class FeedUserInfoPopulateTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set by loadCachedContact or doInBackground; while it stays null, bindViews falls back to
         * the "name" in the feed data.
         */
        AddressBookModel contact = null;

        final FeedModel feedModel;
        final Context context;
        final TextView messageView;
        final CircularImageView avatarView;
        final TextView letterView;
        final RelativeLayout ringLayout;
        final View rootView;
        /**
         * Set only by cancelLoading; once true, bindViews no longer starts a contact-image load.
         */
        private boolean cancelled;
        final TimeLogger timeLogger;
        /**
         * The image load most recently started for avatarView; each bind cancels it before
         * replacing it.
         */
        Utils.GetContactImageTask contactImageTask;

        public FeedUserInfoPopulateTask(RelativeLayout ringLayout, FeedModel feedModel, Context context, TextView messageView, CircularImageView avatarView, TextView letterView, View rootView) {
            this.feedModel = feedModel;
            this.context = context;
            this.messageView = messageView;
            this.avatarView = avatarView;
            this.letterView = letterView;
            this.ringLayout = ringLayout;
            this.rootView = rootView;
            cancelled = false;
            timeLogger = new TimeLogger("FeedUserInfoPopulateTask");
        }

        /**
         * Reads the mobile number from the feed data, leaving it null if the key is absent. Only a
         * userMap entry of type CONTACT fills contact; any other type leaves it as it was. Returns
         * whether a contact is now set.
         */
        private boolean loadCachedContact() {
            String mobile = null;
            try {
                mobile = feedModel.getData().getString("mobile_no");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ChatArchiveDataProvider.UserMapObject userMapObject = ChatArchiveDataProvider.userMap.get(mobile);
            if (userMapObject!=null && userMapObject.type== ChatArchiveDataProvider.UserType.CONTACT)
                contact = (AddressBookModel) userMapObject.model;
            return contact!=null;
        }

        /**
         * On a cache hit the views are bound synchronously. On a miss the task runs on the thread
         * pool so several rows can look up contacts in parallel. An AsyncTask can execute only
         * once, so a cache-missing instance must not be populated twice.
         */
        public void populate() {
            if (!loadCachedContact())
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                bindViews();
        }

        /**
         * cancel(true) also keeps onPostExecute from running, so a cancelled lookup never binds
         * views.
         */
        public void cancelLoading() {
            cancelled = true;
            if (contactImageTask!=null) {
                contactImageTask.cancel(true);
                contactImageTask = null;
            }
            cancel(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            timeLogger.logElapsed("doInBackground Start Time");
            String mobile = null;
            try {
                mobile = feedModel.getData().getString("mobile_no");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            contact = AddressBookDB.findByMobile(mobile);
            if (contact!=null)
                ChatArchiveDataProvider.userMap.put(mobile, new ChatArchiveDataProvider.UserMapObject(ChatArchiveDataProvider.UserType.CONTACT, contact));
            timeLogger.logElapsed("doInBackground End Time");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            timeLogger.logElapsed("onPostExecute Start Time");
            super.onPostExecute(aVoid);
            bindViews();
            timeLogger.logElapsed("onPostExecute End Time");
        }

        private void bindViews() {
            String mobile = null;
            String name = null;

            try {
                mobile = feedModel.getData().getString("mobile_no");
                name = feedModel.getData().getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (contact != null) {
                name = contact.getContactName();
            }

            if (name == null)
                name = "";

            // Examples: "alice" gives 'A'; "9 Lives" gives '9', which becomes '#'; an empty name
            // gives ' ', which also becomes '#'.
            char letter = name.length() > 0 ? name.toUpperCase().charAt(0) : ' ';
            if(!Character.isLetter(letter))
                letter = '#';
            letterView.setText(String.valueOf(letter));

            // Cancels the previous load so it cannot finish over the image about to be requested
            // for the same avatarView.
            if (contactImageTask!=null)
                contactImageTask.cancel(true);
            // True when no contact was found; it is passed to start together with the candidates.
            boolean flag = contact == null;
            // Clears the old image so it does not stay visible while the new one loads.
            avatarView.setImageDrawable(null);
            if (cancelled==false) {
                ringLayout.setBackgroundResource(R.drawable.ring_sc_user);
                contactImageTask = new Utils.GetContactImageTask(avatarView, letterView, context);
                // Candidates in order: mobile number, display name, then the contact's lookup key
                // (null without a contact).
                String candidates[] = {mobile, name, contact!=null?contact.getLookup():null};
                contactImageTask.start(candidates, flag);
            }

            // The timestamp is in seconds, matching currentTimeMillis()/1000. Example: a timestamp
            // of 1000 with a current time of 1700 is 700 s old, which is over 600, so the past
            // text is shown.
            String text;

            // messages older than ten minutes use the past-tense text when one is available
            if (feedModel.getPastMessage() != null && !feedModel.getPastMessage().isEmpty() && System.currentTimeMillis() / 1000 - feedModel.getTimestamp() > (10 * 60)) {
                text = feedModel.getPastMessage();
            } else {
                text = feedModel.getMessage();
            }

            // String.replace swaps every "<name>" occurrence, and name is never null by this
            // point.
            messageView.setText(text.replace("<name>", name));
        }
    }
}
