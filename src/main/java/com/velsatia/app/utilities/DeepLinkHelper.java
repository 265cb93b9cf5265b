/*
 * Turns an incoming Uri into an Intent for ActivityMotherShip or AboutActivity, or returns null
 * when nothing matches. Two kinds of link are read. With the custom "exampleshop" scheme, the host
 * picks a page and query parameters supply its id and name. With http or https on the site's three
 * hosts, the path is normalised, split on slashes, and the number of levels picks listing, detail,
 * search or about. Any exception thrown along the way, such as a missing scheme, host or query
 * parameter, is caught and logged to Crashlytics, and null is returned.
 */
package com.velsatia.app.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.velsatia.app.activities.AboutActivity;
import com.velsatia.app.mothership.ActivityMotherShip;

import java.util.List;

/*
*  This class is used to resolve the deep link in to an intent.
* */
public class DeepLinkHelper {


    public static Intent resolveDeepLink(Context context, Uri data) {

        // Stays -1 for an unknown host, so the second switch matches no case and the method
        // returns null.
        int pageTo = -1;
        Intent mothership = null;

        try {
            // If the Uri has no scheme or host, toLowerCase throws and the catch below returns
            // null.
            String urlScheme = data.getScheme();
            urlScheme = urlScheme.toLowerCase();
            String host = data.getHost();
            host = host.toLowerCase();

            if (urlScheme.equals("exampleshop")) {
                // map the custom-scheme host to a page
                switch (host) {
                    case "everything":
                        pageTo = 0;
                        break;
                    case "category":
                        pageTo = 1;
                        break;
                    case "shop":
                        pageTo = 2;
                        break;
                    case "tag":
                        pageTo = 3;
                        break;
                    case "product":
                        pageTo = 4;
                        break;
                    case "chat_archive":
                        pageTo = 5;
                        break;
                    case "picks":
                        pageTo = 6;
                        break;
                    case "search":
                        pageTo = 7;
                        break;
                }

                // Each page number leads to one createIntent call. The numeric arguments differ
                // from page to page and are passed as written; all of them pass 4 as the second
                // number.
                switch (pageTo) {
                    case 0: // everything
                        mothership = ActivityMotherShip.createIntent(context, ActivityMotherShip.PAGE.PROD_LISTING, "", "", "-1", 3, 4, null);
                        break;
                    case 1: // category?cid=123&name=women
                        List<String> categoryIdList = data.getQueryParameters("cid");
                        List<String> categoryNameList = data.getQueryParameters("name");

                        // Only the first value is used when a parameter repeats. An absent
                        // parameter yields an empty list, so get(0) throws, and the catch returns
                        // null.
                        String cidStr = categoryIdList.get(0);
                        String catName = categoryNameList.get(0);

                        mothership = ActivityMotherShip.createIntent(context, ActivityMotherShip.PAGE.PROD_LISTING, catName, "", cidStr, 3, 4, null);
                        break;
                    case 2: // shop?sid=123&name=
                        List<String> shidList = data.getQueryParameters("sid");
                        List<String> shopNameList = data.getQueryParameters("name");
                        String sidStr = shidList.get(0);
                        String shopName = shopNameList.get(0);

                        mothership = ActivityMotherShip.createIntent(context, ActivityMotherShip.PAGE.PROD_LISTING, shopName, "", sidStr, 4, 4, null);
                        break;
                    case 3: // tag?tid=123&name=
                        List<String> tidstrlist = data.getQueryParameters("tid");
                        List<String> tagNameList = data.getQueryParameters("name");

                        String tidStr = tidstrlist.get(0);
                        String tagName = tagNameList.get(0);
                        mothership = ActivityMotherShip.createIntent(context, ActivityMotherShip.PAGE.PROD_LISTING, tagName, "", tidStr, 5, 4, null);
                        break;
                    case 4: // product?pid=123
                        List<String> prodListStr = data.getQueryParameters("pid");
                        String pid = prodListStr.get(0);
                        mothership = ActivityMotherShip.createIntent(context, ActivityMotherShip.PAGE.PROD_DETAIL, "", "", pid, 6, 4, null);
                        break;
                    case 5: // chat_archive
                        mothership = ActivityMotherShip.createIntent(context, ActivityMotherShip.PAGE.ARCH_CHAT, "", "", "", 13, 4, null);
                        break;
                    case 6: // picks
                        mothership = ActivityMotherShip.createIntent(context, ActivityMotherShip.PAGE.ARCH_PICKS, "", "", "", 13, 4, null);
                        break;
                    case 7: // search?st=text
                        String searchTerm = data.getQueryParameters("st").get(0);
                        mothership = ActivityMotherShip.createIntent(context, ActivityMotherShip.PAGE.SEARCH_LISTING, searchTerm, searchTerm, "", 2, 4, null);
                        break;
                }
            } else if (urlScheme.equals("http") || urlScheme.equals("https")) {
                // Only these three hosts are handled; a link to any other host returns null.
                if (host.equals("exampleshop.example") || host.equals("www.exampleshop.example") || host.equals("m.exampleshop.example")) {

                    // Collapse repeated slashes and strip the "us/" locale prefix
                    String path = data.getPath().toLowerCase();
                    path = path.trim();
                    // Keeps the lowercased, trimmed path before slashes are collapsed and the
                    // locale is removed. The single-level and three-level listing intents receive
                    // this value, not the normalised segment.
                    String trimmedPath = path;
                    // Trace for "/us//dresses/": collapsing gives "/us/dresses/", removing "/us/"
                    // gives "dresses/", and the steps below drop the trailing slash, leaving the
                    // one level "dresses". The replace removes "/us/" wherever it appears, not
                    // only at the start.
                    path = path.replaceAll("/+", "/");
                    path = path.replace("/us/", "");
                    // Handles paths that begin with "us/" and no leading slash. replace drops
                    // every "us/" in the path.
                    if (path.startsWith("us/")) {
                        path = path.replace("us/", "");
                    }
                    String firstCharacter;
                    // Despite its name, this holds the path minus one leading slash; an empty path
                    // stays "".
                    if (path.equals("") || path.charAt(0) != '/') {
                        firstCharacter = path;
                    } else {
                        firstCharacter = path.substring(1);
                    }

                    String finalPath;
                    // Removes one trailing slash, so "dresses/" and "dresses" split the same way.
                    if (firstCharacter.equals("") || firstCharacter.charAt(firstCharacter.length() - 1) != '/') {
                        finalPath = firstCharacter;
                    } else {
                        finalPath = firstCharacter.substring(0, firstCharacter.length() - 1);
                    }

                    // An empty path splits into one empty segment, so the root URL lands in case 1
                    // and gets no intent there.
                    String[] sublevels = finalPath.split("/");

                    // The level count picks the kind of link; four or more levels reach the
                    // default and return null.
                    switch (sublevels.length) {

                        case 1://case when the page path has one level /dresses
                            // Any segment containing "search" matches. A missing st parameter
                            // makes get(0) throw, and the method returns null.
                            if (sublevels[0].contains("search")) {
                                String searchTerm = data.getQueryParameters("st").get(0);
                                mothership = ActivityMotherShip.createIntent(context, ActivityMotherShip.PAGE.SEARCH_LISTING, searchTerm, searchTerm, null, 2, 4, null);
                            } else if (sublevels[0].equals("about")) {
                                mothership = new Intent(context, AboutActivity.class);
                                mothership.putExtra("url", "http://www.exampleshop.example/about_mobileapp");
                            } else if (!sublevels[0].isEmpty() && !sublevels[0].toLowerCase().contains("everything")) {
                                if (sublevels[0].equals("popular")) {
                                    mothership = ActivityMotherShip.createIntent(context, ActivityMotherShip.PAGE.PROD_LISTING, "", "", "", 16, 4, null);
                                } else if (sublevels[0].equals("sale")) {
                                    mothership = ActivityMotherShip.createIntent(context, ActivityMotherShip.PAGE.PROD_LISTING, "", "", "", 15, 4, null);
                                } else if (sublevels[0].equals("new-arrivals")) {
                                    mothership = ActivityMotherShip.createIntent(context, ActivityMotherShip.PAGE.PROD_LISTING, "", "", "", 17, 4, null);
                                } else {
                                    // For "/Dresses/" this passes "/dresses/", lowercased but with
                                    // its slashes, as the listing name.
                                    mothership = ActivityMotherShip.createIntent(context, ActivityMotherShip.PAGE.PROD_LISTING, trimmedPath, "", null, 3, 4, null);
                                }
                            }
                            break;
                        case 2: //case when the product's page path has two levels /dresses/cool-summer-dress-09845
                            // For "product-discovered-by/anna-123", splitting on "-" gives
                            // ["anna","123"], so "123" is the product id and finalPath goes in the
                            // last argument. "jane-doe-123" gives "doe", which is not all digits,
                            // so no intent is made.
                            if (sublevels[0].equals("product-discovered-by")) {
                                String[] ids = sublevels[1].split("-");
                                if (ids.length > 1 && TextUtils.isDigitsOnly(ids[1].trim())) {
                                    mothership = ActivityMotherShip.createIntent(context, ActivityMotherShip.PAGE.PROD_DETAIL, "", "", ids[1].trim(), 6, 4, finalPath);
                                }
                            } else {
                                // The id is read from the first dash-separated part:
                                // "09845-cool-summer-dress" gives "09845". A slug like
                                // "cool-summer-dress-09845" gives "cool", which is only logged.
                                String[] ids = sublevels[1].split("-");
                                String pid = ids[0].trim();
                                if (TextUtils.isDigitsOnly(pid)) {
                                    mothership = ActivityMotherShip.createIntent(context, ActivityMotherShip.PAGE.PROD_DETAIL, "", "", pid, 6, 4, null);
                                } else {
                                    HomerLogger.log("pid is not a number");
                                }
                            }
                            break;
                        case 3: //case when the page path has three levels /clothing/casual/blue-pants-090
                            // The second segment picks the listing variant: "online-shop" passes 4
                            // and "buy-online" passes 5. Any other three-level path returns null.
                            if (sublevels[1].contains("online-shop")) { // sub category
                                mothership = ActivityMotherShip.createIntent(context, ActivityMotherShip.PAGE.PROD_LISTING, trimmedPath, "", null, 4, 4, null);
                            } else if (sublevels[1].contains("buy-online")) {
                                mothership = ActivityMotherShip.createIntent(context, ActivityMotherShip.PAGE.PROD_LISTING, trimmedPath, "", null, 5, 4, null);
                            }
                            break;
                        default:
                            break;
                    }// end switch
                }//end if
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return mothership;
    }
}
