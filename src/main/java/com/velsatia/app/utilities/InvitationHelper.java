/*
 * Builds and launches intents for contact and sharing. These cover email to a fixed address,
 * invitations by SMS or plain text through a chooser limited to a fixed set of apps, opening the
 * dialer, and sending a product image to WhatsApp or Messenger. createShareChooserWithImage does
 * the core work: it asks the package manager which activities handle the base intent, keeps those
 * in the allowed packages, and builds one intent per app. The default SMS app's package is looked
 * up once and cached in smsPackageName. When WhatsApp or Messenger is not installed, its store
 * page opens instead.
 */
package com.velsatia.app.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.Settings;

import com.crashlytics.android.Crashlytics;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.models.ChatListModel;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.utilities.Glide.GlideUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class InvitationHelper {
    /**
     * Cache filled by getStrPackageNameSMS the first time it succeeds; null or empty triggers
     * another lookup.
     */
    public static String smsPackageName = null;
    public static AlertDialog dialog = null;

    public static void shareByEmail(Context context, String subject) {
        String toEmail = "mailto:contact@exampleshop.example";
        Uri uri = Uri.parse(toEmail);

        boolean isGmailInstalled = false;

        try {
            // Throws NameNotFoundException when Gmail is absent, which leaves isGmailInstalled
            // false.
            PackageInfo gmailPackageInfo = context.getPackageManager().getPackageInfo("com.google.android.gm", 0);

            if (gmailPackageInfo != null) {

                isGmailInstalled = true;
            }


        } catch (PackageManager.NameNotFoundException e) {
            HomerLogger.log("Gmail not found");
        }

        Intent intent;
        // With Gmail, the intent targets Gmail's compose activity directly; without it, a SENDTO
        // mailto intent lets the system choose a mail app.
        if (isGmailInstalled) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setType("plain/text");
            intent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
            intent.setData(uri);
        } else {
            intent = new Intent(Intent.ACTION_SENDTO, uri);
        }

        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        // Nothing here catches a failure to start the activity; it propagates to the caller.
        context.startActivity(intent);
    }

    public static String getStrPackageNameSMS() {
        if (smsPackageName == null || smsPackageName.isEmpty()) {
            // Reads the default SMS app from secure settings, resolves that app's launch intent to
            // an activity and caches its package. Any failure in this chain propagates.
            String defaultSmsPackageName = Settings.Secure.getString(
                    BaseApplication.getInstance().getContentResolver(), "sms_default_application"
            );
            PackageManager pm = BaseApplication.getInstance().getPackageManager();
            smsPackageName = pm.resolveActivity(
                    pm.getLaunchIntentForPackage(defaultSmsPackageName), 0
            ).activityInfo.packageName;
        }
        return smsPackageName;
    }

    /**
     * Turns any lookup failure into null. A null entry in the filter array matches no installed
     * package, so that app is simply left out.
     */
    private static String getSmsPackageNameOrNull() {
        try {
            return getStrPackageNameSMS();
        } catch (Exception e) {
            return null;
        }
    }


    public static void shareBySms(Activity context, String mobileNumber, String inviteName, Uri imageUri) {
        try {
            String invitationMsg = "Get Example Shop. I need some ideas from you for my shopping. " + "http://short.example/i" + "?";

            String[] packageNames = {"com.google.android.gm", "com.whatsapp", getSmsPackageNameOrNull(), "com.facebook.orca"};

            // A "+" is prefixed to the number, so mobileNumber is expected without one. The number
            // goes into three extras so that different receiving apps can find it.
            Intent chooserIntent = new Intent(Intent.ACTION_SEND, Uri.parse("smsto:+" + mobileNumber));
            chooserIntent.putExtra("address", mobileNumber);
            chooserIntent.setType("text/plain");
            chooserIntent.putExtra("sms_body", invitationMsg);
            chooserIntent.putExtra(Intent.EXTRA_TEXT, invitationMsg);
            chooserIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, mobileNumber);

            Intent shareIntent = createShareChooserWithImage(context, chooserIntent, packageNames, invitationMsg, inviteName, imageUri);

            // The chooser is built either way but only launched while the activity is still alive.
            if (!context.isDestroyed() && !context.isFinishing())
                context.startActivity(shareIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void shareText(Activity context) {
        try {
            String invitationMsg = "Get Example Shop. I need some ideas from you for my shopping.  " + "http://short.example/i" + "?";
            // The regex removes every question mark, including the one after the link.
            invitationMsg = invitationMsg.replaceAll("[?]", "");

            String[] packageNames = {"com.google.android.gm", "com.whatsapp", getSmsPackageNameOrNull(), "com.facebook.orca"};

            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");

            share.putExtra(android.content.Intent.EXTRA_TEXT, invitationMsg);

            // An empty inviteName means no app gets a name prefix and the chooser title is "Invite
            // Via".
            Intent shareIntent = createShareChooser(context, share, packageNames, invitationMsg, "");
            if (!context.isFinishing() && !context.isDestroyed()) {
                context.startActivity(shareIntent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Intent createShareChooser(Activity context, Intent share, String[] packageNamesToFilter, String message, String inviteName) {

        return createShareChooserWithImage(context, share, packageNamesToFilter, message, inviteName, null);

    }

    /**
     * Returns a chooser offering only the allowed apps that can handle share. If none match, or
     * any step throws, it falls back to a plain "Invite Via" chooser over the unmodified intent.
     */
    public static Intent createShareChooserWithImage(Activity context, Intent share, String[] packageNamesToFilter, String message, String inviteName, Uri imagePath) {
        Intent shareIntent;

        try {
            List<Intent> targetedShareIntents = new ArrayList<>();
            Intent intent = new Intent(share.getAction());
            intent.setType(share.getType());
            List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(share, 0);
            List<HashMap<String, String>> intentMetaInfo = new ArrayList<HashMap<String, String>>();

            List<String> packagesToFilter = Arrays.asList(packageNamesToFilter);

            if (!resInfo.isEmpty()) {
                for (ResolveInfo resolveInfo : resInfo) {
                    if (resolveInfo.activityInfo != null) {

                        // Resolved activities whose package is not in the list are dropped; for
                        // example, an unlisted mail app never appears.
                        if (!packagesToFilter.contains(resolveInfo.activityInfo.packageName)) {
                            continue;
                        }
                    }

                    HashMap<String, String> info = new HashMap<String, String>();
                    info.put("packageName", resolveInfo.activityInfo.packageName);
                    info.put("className", resolveInfo.activityInfo.name);
                    info.put("simpleName", String.valueOf(resolveInfo.activityInfo.loadLabel(context.getPackageManager())));
                    intentMetaInfo.add(info);
                }

                if (!intentMetaInfo.isEmpty()) {
                    // sorted list
                    Collections.sort(intentMetaInfo, new Comparator<HashMap<String, String>>() {
                        @Override
                        public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                            // rhs is compared with lhs, so labels sort in descending order, e.g.
                            // "WhatsApp", "Messages", "Gmail".
                            return rhs.get("simpleName").compareTo(lhs.get("simpleName"));
                        }
                    });

                    // Create the custom intent list
                    for (HashMap<String, String> metaInfo : intentMetaInfo) {
                        // Cloning gives each app its own copy of the base intent's extras
                        // (address, sms_body and the rest) to change.
                        Intent targetedShareIntent = (Intent) share.clone();
                        // For the SMS app, a non-empty name makes the text "Name, message" with no
                        // image. This lookup is not wrapped, so a failure here drops to the
                        // fallback chooser.
                        if (metaInfo.get("packageName").equals(getStrPackageNameSMS()) && inviteName != null && !inviteName.isEmpty()) {
                            targetedShareIntent.putExtra(Intent.EXTRA_TEXT, inviteName + ", " + message);
                        } else {
                            targetedShareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            targetedShareIntent.putExtra("sms_body", message);

                            // The image is attached, and the type switched to image/png, only for
                            // apps other than Messenger and the SMS app.
                            if (imagePath != null && !metaInfo.get("packageName").equals("com.facebook.orca") && !metaInfo.get("packageName").equals(getStrPackageNameSMS())) {
                                targetedShareIntent.putExtra(Intent.EXTRA_STREAM, imagePath);
                                targetedShareIntent.setType("image/png");
                            } else {
                                targetedShareIntent.setType("text/plain");
                            }
                        }

                        if (metaInfo.get("packageName").equals("com.facebook.orca")) {
                            targetedShareIntent.putExtra("com.facebook.orca.extra.PROTOCOL_VERSION", 20150314);
                        }

                        if (metaInfo.get("packageName").equals("com.google.android.gm")) {
                            targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, "Get this app");
                        }
                        targetedShareIntent.setPackage(metaInfo.get("packageName"));
                        // Setting the explicit component pins each intent to the activity that was
                        // resolved.
                        targetedShareIntent.setClassName(metaInfo.get("packageName"), metaInfo.get("className"));
                        targetedShareIntents.add(targetedShareIntent);

                    }
                    String titleText = "Invite ";
                    if (inviteName != null && !inviteName.trim().isEmpty()) {
                        titleText += inviteName.trim();
                    } else {
                        titleText += "Via";
                    }

                    // The last intent in the sorted list becomes the chooser's main target and the
                    // rest go in as initial intents, so each app appears once. With three matches,
                    // that is one target and two extra entries.
                    shareIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), titleText);
                    shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                    return shareIntent;

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        shareIntent = Intent.createChooser(share, "Invite Via");
        return shareIntent;
    }


    public static void dialPhone(Activity context, String phoneNo) {
        try {
            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
            // The formatted number is given a leading "+". NO_HISTORY keeps the dialer screen out
            // of the back stack once the user leaves it.
            dialIntent.setData(Uri.parse("tel:+" + Utils.formatPhoneNumber(phoneNo)));
            dialIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            context.startActivity(dialIntent);
        } catch (Exception e) {
            Utils.logError("error while trying to make call", e);
        }

    }

    /**
     * When sharing the recent product, the last product's image is saved first and shareBySms runs
     * from the save listener with the resulting Uri. invitationMsg fills shareBySms's inviteName
     * slot, so it prefixes the fixed invitation text for the SMS app and titles the chooser.
     */
    public static void shareWithImage(Activity activity, String phoneToSend, ChatListModel chatListModel, String invitationMsg, boolean isToShareRecentProduct) {
        try {
            if (isToShareRecentProduct) {
                GlideUtils.ImageSaveListener imageSaveListener = new GlideUtils.ImageSaveListener() {
                    @Override
                    public void onImageSaved(final Uri uri) {
                        shareBySms(activity, phoneToSend, invitationMsg, uri);
                    }
                };
                ProductDetailModel lastProductDetailModel = chatListModel.getLastProduct();


                GlideUtils.saveImageAndGetUri(lastProductDetailModel.getLargeImg(), lastProductDetailModel.getMediumImg(), imageSaveListener);
            } else {
                shareBySms(activity, phoneToSend, invitationMsg, null);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    public static void shareToMessenger(Activity activity, ProductDetailModel productDetailModel, String invitationMessage) {
        try {
            // If Messenger is missing, the user is sent to its store page instead of sharing.
            if (!isPackageInstalled(activity, "com.facebook.orca")) {
                openStore(activity, "com.facebook.orca");
            } else {
                Intent messengerIntent = new Intent(Intent.ACTION_SEND);
                messengerIntent.setPackage("com.facebook.orca");
                messengerIntent.setType("text/plain");
                messengerIntent.putExtra(Intent.EXTRA_TEXT, invitationMessage);
                activity.startActivity(messengerIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Returns true exactly when getPackageInfo finds the given package, whichever package that is.
     */
    private static boolean isPackageInstalled(Activity activity, String packageName) {
        PackageInfo packageInfo = null;
        boolean whatsAppInstalled = false;
        try {
            packageInfo = activity.getPackageManager().getPackageInfo(packageName, 0);

            if (packageInfo != null) {
                whatsAppInstalled = true;
            }

        } catch (PackageManager.NameNotFoundException e) {
            HomerLogger.log("whatsApp not found");
        }
        return whatsAppInstalled;
    }

    public static void shareToWhatsApp(final Activity activity, final ProductDetailModel productDetailModel, String invitationMessage) {
        if (!isPackageInstalled(activity, "com.whatsapp")) {
            openStore(activity, "com.whatsapp");
        } else {
            final String packageName = "com.whatsapp";
            shareImageToPackage(activity, productDetailModel, invitationMessage, packageName);
        }
    }

    /**
     * Tries the market: scheme first; if no store app handles it, opens the web store page in a
     * browser.
     */
    private static void openStore(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id="
                                    + packageName)));
        }
    }

    /**
     * Once GlideUtils reports the saved image's Uri, the target package is granted read access to
     * it (when it is non-null). The image and text are then sent to that package alone.
     */
    private static void shareImageToPackage(final Activity activity, ProductDetailModel productDetailModel, final String invitationMessage, final String packageName) {
        GlideUtils.ImageSaveListener imageSaveListener = new GlideUtils.ImageSaveListener() {
            @Override
            public void onImageSaved(final Uri uri) {
                if (uri != null) {
                    activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setPackage(packageName);
                shareIntent.setType("image/png");
                shareIntent.putExtra(Intent.EXTRA_TEXT, invitationMessage);
                activity.startActivity(shareIntent);
            }
        };


        GlideUtils.saveImageAndGetUri(productDetailModel.getLargeImg(), productDetailModel.getMediumImg(), imageSaveListener);
    }
}
