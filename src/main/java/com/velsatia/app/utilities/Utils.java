/*
 * Static helpers shared across the app: soft keyboard control, error reporting to Crashlytics, dp
 * and screen-size conversions, contact-name lookup by phone number through AddressBookDB, jid and
 * number cleanup, time, currency and ordinal formatting, and filling analytics variables from
 * encrypted preferences. GetContactImageTask loads a contact thumbnail by lookup key on the thread
 * pool, stores it in the lazily created shared AddressBookAdapterCache, and shows an initial
 * letter when there is no image. The display metrics and the cache are static fields created on
 * first use and then kept for the life of the process.
 */
package com.velsatia.app.utilities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.address_book.AddressBookAdapterCache;
import com.velsatia.app.address_book.AddressBookDB;
import com.velsatia.app.address_book.AddressBookModel;
import com.velsatia.app.address_book.AddressBookSyncIntentService;
import com.velsatia.app.address_book.SweetTalkersModel;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class Utils {
    /**
     * Filled on the first dpToPx call from the application's resources and reused afterwards, so
     * later configuration changes are not picked up here.
     */
    private static DisplayMetrics displayMetrics = null;
    /**
     * One cache for the process, created by getmCache; GetContactImageTask reads and writes
     * contact bitmaps in it keyed by lookup key.
     */
    private static AddressBookAdapterCache cache;

    public static AddressBookAdapterCache getmCache() {
        if (cache == null) {
            // Use 1/20th of the available memory for this memory cache.
            final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 20L);
            // Example: with maxMemory of 268,435,456 bytes the size passed is 13,421,772.
            cache = new AddressBookAdapterCache(cacheSize);
        }
        return cache;
    }

    //Hides keyboard.
    public static void hideKeyboard(Context context) {
        // The context must be an Activity because of the casts below; only a NullPointerException
        // is caught and logged, and any other failure propagates to the caller.
        if (context != null) {
            try {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (((Activity) context).getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), 0);
                }

            } catch (NullPointerException e) {
                Logger.logInfo("Utils", Logger.getStackTrace(e));
            }
        }
    }

    //Shows keyboard.
    public static void showKeyboard(Context context, EditText v) {
        if (context != null) {
            try {
                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Wraps the exception with errorMsg so that Crashlytics records both the message and the
     * original cause; with a null exception the wrapper carries only the message.
     */
    public static void logError(String errorMsg, Exception exception) {
        Exception e = new Exception(errorMsg,exception);
        Crashlytics.logException(e);
        e.printStackTrace();
    }

    /**
     * Per-row image loader: start either updates the views at once from the cache or runs
     * loadContactImage in the background, and onPostExecute applies the result on the main thread.
     * As an AsyncTask, each instance can be executed only once.
     */
    public static class GetContactImageTask extends AsyncTask<String, Integer, Bitmap> {

        /**
         * Both views must be non-null for updateView to change anything.
         */
        ImageView imageView;
        TextView textView;
        Context context;
        AddressBookAdapterCache imageCache;
        /**
         * Static, so it is shared by every task in the process; thumbnail URIs that failed to load
         * are recorded here, skipped on later lookups, and never cleared.
         */
        private static HashSet<String> failedPhotoUris = new HashSet<>();

        /**
         * Set in start and set again from the same query array in loadContactImage.
         */
        String contactId;
        String contactName;
        String lookupKey;


        public GetContactImageTask(ImageView imageView, TextView textView, Context context) {
            this.imageView = imageView;
            this.textView = textView;
            this.context = context;
            this.imageCache = Utils.getmCache();
        }

        /**
         * query must hold at least three entries: contact id, name and lookup key, in that order.
         * With isSearch a cache miss never starts a background load, so the row shows the initial
         * letter, or a cleared image when the name is empty.
         */
        public void start(String[] query, boolean isSearch) {

            contactId = query[0];
            contactName = query[1];
            lookupKey = query[2];
            Bitmap bitmap = null;
            // A null lookup key skips the cache, so unless isSearch is set the task goes straight
            // to the background load.
            if (lookupKey != null)
                bitmap = imageCache.getBitmap(lookupKey);

            if (bitmap != null || isSearch) {
                updateView(bitmap);
            } else {
                // The thread pool lets many rows load in parallel instead of queuing on
                // AsyncTask's serial default executor.
                this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
            }
        }

        @Override
        protected Bitmap doInBackground(String... query) {
            return loadContactImage(query);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showResult(bitmap);
        }

        protected Bitmap loadContactImage(String... query) {
            Bitmap bitmap = null;
            this.contactId = query[0];
            this.contactName = query[1];
            this.lookupKey = query[2];
            Cursor cursor = null;
            String photoUriString = null;

            Uri myLookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                    Uri.encode(lookupKey)
            );

            try {
                ContentResolver contentResolver = context.getContentResolver();
                cursor = contentResolver.query(myLookupUri,
                        new String[]{ContactsContract.Contacts.PHOTO_THUMBNAIL_URI},
                        null, null, null);
                // A null cursor returns without caching anything; the finally block has nothing to
                // close.
                if (cursor == null) return null;
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    photoUriString = cursor
                            .getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));

                    // URIs that failed before are skipped, so a broken thumbnail is not read again
                    // each time a row is bound.
                    if (photoUriString != null && !photoUriString.isEmpty() && !failedPhotoUris.contains(photoUriString)) {

                        Uri photoUri = Uri.parse(photoUriString);
                        bitmap = MediaStore.Images.Media.getBitmap(contentResolver, photoUri);

                        // Reached only when getBitmap returns without throwing.
                        imageCache.putBitmap(lookupKey, bitmap);
                    }
                }
            } catch (SecurityException cause) {
                // A missing contacts permission is reported but the URI is not recorded as failed,
                // so later attempts try again.
                AddressBookSyncIntentService.reportMissingPermission();
            } catch (IOException cause) {
                cause.printStackTrace();
                // The URI is recorded so that it is not retried; a HashSet accepts null.
                failedPhotoUris.add(photoUriString);
            } catch (Exception cause) {
                // Any other failure also records the URI when it is known, and sends the cause to
                // Crashlytics under a fixed message.
                if (photoUriString != null) {
                    failedPhotoUris.add(photoUriString);
                }
                Crashlytics.logException(new Exception("Error while fetching contact image", cause));
            } finally {
                // The finally block also runs on the early return above, which is why the cursor
                // is checked for null.
                if (cursor != null) {
                    cursor.close();
                }
            }

            return bitmap;
        }

        /**
         * Called from onPostExecute on the main thread; super.onPostExecute is AsyncTask's empty
         * default.
         */
        protected void showResult(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            updateView(bitmap);
        }

        private void updateView(Bitmap bitmap) {
            if (this.textView != null && this.imageView != null) {
                // Example: a name starting with a digit, such as "9 Cafe", shows '#'. A null
                // bitmap with an empty name falls to the else branch, which clears the text and
                // sets a null image.
                if (bitmap == null && this.contactName != null && this.contactName.length() > 0) {
                    char firstChar = this.contactName.toUpperCase().charAt(0);
                    if (!Character.isLetter(firstChar)) firstChar = '#';
                    this.textView.setText(String.valueOf(firstChar));
                    this.imageView.setImageDrawable(null);
                } else {
                    this.textView.setText("");
                    this.imageView.setImageBitmap(bitmap);
                }
            }
        }
    } // end-of-class-GetContactImageTask

    /**
     * Example: at density 2.0, 16 dp gives 32 px; the cast truncates, so 1 dp at density 1.5 gives
     * 1 px.
     */
    public static int dpToPx(int dp) {
        if (displayMetrics == null) {
            displayMetrics = BaseApplication.getInstance().getResources().getDisplayMetrics();
        }

        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /**
     * The input may be a jid, so the domain is stripped first. The sweet-talkers table is checked
     * before the address book; with no name in either, the stripped number is returned, e.g.
     * "9198@host" gives "9198".
     */
    public static String getContactName(String input) {
        String number = stripDomain(input);

        String contactName = null;
        SweetTalkersModel sweetTalkers = AddressBookDB.findSweetTalkerByMobile(number);
        if (sweetTalkers != null) {
            contactName = sweetTalkers.getContactName();
        } else {
            AddressBookModel addressBookModel = AddressBookDB.findByMobile(number);
            if (addressBookModel != null) {
                contactName = addressBookModel.getContactName();
            }
        }
        return contactName != null ? contactName : number;
    }

    public static String stripDomain(String value) {

        // Keeps the text before the first '@', so "a@b@c" gives "a"; null and empty strings are
        // returned as they are.
        if (value != null && value.length() >= 1) {
            return value.split("@")[0];
        }
        return value;
    }

    /**
     * Removes every '+', not only a leading one; null falls through to the final return and gives
     * "".
     */
    public static String removePlus(String number) {

        try {
            if (number != null) {
                return number.replace("+", "");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return number;
        }

        return "";

    }

    /**
     * The bare number of a jid or phone number, without domain and without '+', e.g.
     * "+9198@host" gives "9198". Null gives "".
     */
    public static String formatPhoneNumber(String jidOrNumber) {
        return removePlus(stripDomain(jidOrNumber));
    }

    /**
     * URL-encodes a query value as UTF-8. Null is returned as it is.
     */
    public static String encodeParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * A timestamp on the same calendar day as now, in the default time zone, gives "today" plus
     * the time, e.g. "today 3:05 pm". Other days give day, then month, then time, with no year.
     * Lowercasing turns the AM/PM marker into lower case.
     */
    public static String formatMessageTime(long ts) {
        Date dt = new Date(ts);
        Date currentDate = new Date();

        if (dt.getYear() == currentDate.getYear() && dt.getMonth() == currentDate.getMonth()
                && dt.getDate() == currentDate.getDate()) {
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
            return "today " + sdf.format(dt).toLowerCase();
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM h:mm a");
            return sdf.format(dt).toLowerCase();
        }
    }

    /**
     * seconds is elapsed time, not a timestamp. Traces: 119 gives "last seen just now", 150 gives
     * "last seen 2 minutes ago", 5400 gives "last seen 1 hour ago" through integer division. From
     * 86400 on, the moment is computed back from now and the year is added only when it differs
     * from the current year.
     */
    public static String formatLastSeen(long seconds) {
        String timePrefix = "last seen ";

        if (seconds < 120) {
            return ("last seen " + "just now");
        } else if (seconds / 60 < 60) {
            if (seconds / 60 > 1)
                timePrefix += seconds / 60 + " minutes ago";
            else
                timePrefix += seconds / 60 + " minute ago";
        } else if (seconds / 3600 < 24) {
            if (seconds / 3600 > 1)
                timePrefix += seconds / 3600 + " hours ago";
            else
                timePrefix += (seconds / 3600 + " hour ago");
        } else {
            SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM 'at' h:mm a");
            SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yy 'at' h:mm a");
            Date dt_1 = new Date(System.currentTimeMillis() - seconds * 1000);
            Date dt_2 = new Date(System.currentTimeMillis());

            if (dt_1.getYear() != dt_2.getYear()) {
                timePrefix += sdf2.format(dt_1).toLowerCase();
            } else {
                timePrefix += sdf1.format(dt_1).toLowerCase();
            }

        }

        return timePrefix;

    }

    //To monitor if StaggeredGridLayoutManager is completely scrolled to top.
    public static boolean isScrolledToTop(StaggeredGridLayoutManager mManager, int padding) {
        // A null manager, an empty grid or a first view not laid out counts as not at top. The
        // result is true only when the first entry is position 0 and its view's top lies above
        // padding.
        if (mManager != null) {
            int firstVisibleItems[] = null;

            // Returns one first visible position per span; only the entry for span 0 is checked
            // below.
            firstVisibleItems = mManager.findFirstVisibleItemPositions(new int[mManager.getSpanCount()]);

            View topView = mManager.findViewByPosition(firstVisibleItems[0]);

            int tp = topView == null ? padding : topView.getTop();

            if (tp < padding && firstVisibleItems[0] == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scales parentHeight by screen width over a 300-unit reference width and returns {width,
     * height}. Example: widthPixels 1080 at density 3 gives padding 6 and side 534, so sr is 1.78
     * and mr is 3.6; parentHeight 100 gives {360, 178}. Uses the system resources' metrics, not
     * the app's.
     */
    public static int[] computeImageSize(int parentHeight) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
        int side = metrics.widthPixels / 2 - padding;
        int w = 300;
        int h = parentHeight;
        float sr = (float) side / (float) w;
        float mr = (float) metrics.widthPixels / (float) w;
        int width = Math.round(mr * (float) h);
        int height = Math.round(sr * (float) h);
        return new int[]{width, height};
    }

    public static String toJid(String number) {
        // For a number without '@', stripDomain(toJid(n)) gives n back.
        return number + "@xmpp2.messaging.example";
    }

    public static HashMap<String, Integer> getScreenSize(Context context) {
        // Returns the pixel size of the default display as reported by getSize, under the keys
        // "width" and "height".
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        HashMap<String, Integer> map = new HashMap<>();
        map.put("width", size.x);
        map.put("height", size.y);

        return map;
    }

    public static String escapeQuotes(String str) {
        if (str == null) return null;
        return str.replace("\"", "\\\"");
    }

    public static String formatCurrency(String currencyCode, String amount) {
        String unicodeChar;
        if (currencyCode != null && currencyCode.contains("\\u")) {
            int unicode = Integer.parseInt(currencyCode.replace("\\u", ""), 16);
            unicodeChar = Character.toString((char) unicode);
        } else {
            unicodeChar = currencyCode;
        }
        try {
            // Null, empty, or any text containing "null" falls back to the rupee sign.
            String currencyIcon = (unicodeChar == null || unicodeChar.isEmpty() || unicodeChar.contains("null")) ? "₹" : unicodeChar;
            // A null or empty amount is returned unchanged; an amount that does not parse is
            // caught below and also returned unchanged.
            if (amount != null && !amount.isEmpty()) {

                Double amountVal = Double.parseDouble(amount);
                String amountToDisplay;

                if (amountVal == Math.floor(amountVal)) {
                    amountToDisplay = currencyIcon + " " + String.format(Locale.US, "%1$,d", amountVal.intValue()); //If amount is whole say 2500 displays 2,500
                } else { // if amount is say 2500.47 displays 2,500.47
                    amountToDisplay = currencyIcon + " " + String.format(Locale.US, "%1$,.2f", amountVal);
                }

                return amountToDisplay;
            } else {

                return amount;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            return amount;
        }
    }

    public static Boolean isLowDensity(Context context) {
        // Density below 2.0 counts as low: 1.5 gives true and 2.0 gives false.
        if (context.getResources().getDisplayMetrics().density < 2.0f)
            return true;
        else
            return false;

    }

    /*Common method to fill different analytics variables required for UserCustomVariables map*/
    public static void fillAnalyticsVariables(GACustomVariables variables, String toUserNumber) {
        try {
            // All '+' characters are removed; a missing preference gives "".
            String fromUserNumber = CustomSaltEncryptedPreferenceHelper.getPref().
                    getString("number", "").replaceAll("[+]", "");

            String toUser = null;

            if (toUserNumber != null && !toUserNumber.isEmpty()) {
                toUser = stripDomain(toUserNumber);
            }
            String uuid = CustomSaltEncryptedPreferenceHelper.getPref().getString("Uuid", "");

            // On first launch the IP-based country code is used, otherwise the saved one; both
            // default to "+91", which becomes "91" once the '+' is removed.
            String countryCode = CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("isFirstTimeLaunch", true) ?
                    CustomSaltEncryptedPreferenceHelper.getPref().getString("mStrPrefKeyStrIpBasedCc", "+91").replace("+", "") :
                    CustomSaltEncryptedPreferenceHelper.getPref().getString("countrycode", "+91").replace("+", "");

            variables.setmStrCountryId(countryCode);
            variables.setmStrUid(uuid);

            // The recipient id is set only for a non-empty number and is otherwise left as it was.
            // Any exception is printed, and the setters after it are skipped.
            if (toUserNumber != null && !toUserNumber.isEmpty())
                variables.setmStrToId(toUser);

            variables.setmStrFromId(fromUserNumber);

        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }


    /**
     * number must be non-null. Only its digits are passed to OutDialerManager. If either the
     * original text or the result contains '+', the number is treated as international and cc is
     * dropped. Otherwise the last 10 digits are prefixed with cc. Example: "(098) 7654-3210" with
     * cc "91" gives the digits "09876543210"; if the normalizer returns them unchanged, the result
     * is "919876543210".
     */
    public static String normalizeNumber(String number, String cc) {
        String normalized_no = number;
        String numberWithoutBracketsEtc = number.trim();
        boolean isNationalNumber = false;
        String countryCode = cc;
        number = number.replaceAll("\\D+", "");  // get all numbers from string
        OutDialerManager normalizerObj = new OutDialerManager();
        number = normalizerObj.normalizeNumber(number, countryCode);

        if (numberWithoutBracketsEtc.contains("+") || number.contains("+")) {
            isNationalNumber = false;
            countryCode = "";
        } else
            isNationalNumber = true;

        if (isNationalNumber) {
            if (number.length() > 10)
                number = number.substring(number.length() - 10);
            number = countryCode + number;
        }

        // The final strip means a cc given as "+91" and an international result both come out
        // without '+'.
        normalized_no = number.replaceAll("\\+", "");  // Just a shim to handle all possibilities of having + and not having +
        return normalized_no;
    }

    /**
     * 11 to 13 get "th" before the last-digit rule, so 11 gives "th", 21 gives "st" and 112 gives
     * "nd"; negative values give a negative remainder and so "th".
     */
    public static String ordinalSuffix(int daysCompleted) {
        String suffix;

        if ((daysCompleted >= 11) && (daysCompleted <= 13)) {
            suffix = "th";
            return suffix;
        }
        switch (daysCompleted % 10) {
            case 1:
                suffix = "st";
                break;
            case 2:
                suffix = "nd";
                break;
            case 3:
                suffix = "rd";
                break;
            default:
                suffix = "th";
        }
        return suffix;
    }
} // end-of-Utils
