/*
 * Holds the custom values attached to analytics hits: recipient and sender ids, a product id, a
 * list of product info strings, a uid, a thread id, a country id and an install referrer. Every
 * string field except the install referrer starts as "NA", and the list starts empty, so a hit
 * sent before any setter runs still carries a value for those fields. The Base64 getters pass
 * values through encodeBase64, which keeps "NA" as it is. The pinfo list is joined with commas
 * before sending. The install referrer has no setter and is read lazily from preferences.
 */
package com.velsatia.app.utilities.GAUtils;

import android.util.Base64;

import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.api.ApiHelper;

import java.util.ArrayList;

/**
 * class to map the custom variables attached to analytics events
 *
 * Description: TO, FROM, product etc
 *
 */
public class GACustomVariables {

    /**
     * Marker for "no value". encodeBase64 passes it through unencoded, and buildPinfoString can
     * return it for an empty list.
     */
    public static String NOT_AVAILABLE = "NA";

    private String strToId;
    private String strFromId;
    private String pId;
    private String installRef;
    private ArrayList<String> pinfo;
    private String uid;
    private String threadId;
    private String countryId;
    HomerLogger logger;

    /**
     * installRef is left null here, so getInstallRefValue reads preferences on first use.
     */
    public GACustomVariables() {
        logger = new HomerLogger();
        strToId = NOT_AVAILABLE;
        strFromId = NOT_AVAILABLE;
        pId = NOT_AVAILABLE;
        pinfo = new ArrayList<String>();
        uid = NOT_AVAILABLE;
        threadId = NOT_AVAILABLE;
        countryId = NOT_AVAILABLE;
        logger.setkeepLoggingAtObjectLevel(true);
    }
    /**
     * GETTERS AND SETTER FOR CUSTOM VARIABLES....
     */

    public String getInstallRefValue() {
        // read from prefs once and cached afterwards
        if(installRef==null) {
            // If preferences yield null, installRef stays null and the read is repeated on the
            // next call.
            installRef = ApiHelper.getInstallRefFromPrefs();
        }
        return installRef;
    }

    private String getmStrToId() {
        logger.log("getmStrToId = " + strToId);
        return strToId;
    }

    public String getmStrToIdBase64Encrypted() {
        // The value is encoded twice, once for the log line and once for the return; both calls
        // give the same result.
        logger.log("getmStrToIdBase64Encrypted = " + encodeBase64(getmStrToId()));
        return encodeBase64(getmStrToId());
    }

    public void setmStrToId(String mStrToId) {
        this.strToId = mStrToId;
    }

    private String getmStrFromId() {
        logger.log("getmStrFromId = " + strFromId);
        return strFromId;
    }

    public String getmStrFromIdBase64Encrypted() {
        return encodeBase64(getmStrFromId());
    }

    public void setmStrFromId(String mStrFromId) {
        this.strFromId = mStrFromId;
    }

    public String getmStrPId() {
        logger.log("getmStrPId = " + pId);
        return pId;
    }

    public String getmStrCountryId() {
        return countryId;
    }

    public void setmStrCountryId(String mStrCountryId) {
        this.countryId = mStrCountryId;
    }

    public String getmStrPIdBase64Encrypted() {
        return encodeBase64(getmStrPId());
    }

    public void setmStrPId(String mStrPId) {
        this.pId = mStrPId;
    }

    public ArrayList<String> getmArrPinfo() {
        return pinfo;
    }

    public void addPinfo(String pinfo) {
        this.pinfo.add(pinfo);
    }

    public void addPinfoTriple(String pinfo1, String pinfo2, String pinfo3) {
        this.pinfo.add(pinfo1);
        this.pinfo.add(pinfo2);
        this.pinfo.add(pinfo3);
    }

    public String getmStrPinfoAsCommaSeparatedString() {
        return buildPinfoString(true);
    }

    /**
     * Adds a comma only once the text so far is non-blank: ["a","b"] gives "a,b", while ["", "b"]
     * gives "b" because the empty first entry leaves the result blank. An empty list gives "NA"
     * when useNAifEmptyStr is true and "" otherwise.
     */
    public String buildPinfoString(boolean useNAifEmptyStr) {
        String strToReturn="";
        for(String strPInfo : pinfo) {
            if(strToReturn.trim().isEmpty()) {
                strToReturn += strPInfo;
            } else {
                strToReturn += ","+strPInfo;
            }
        }
        // This checks isEmpty, not trim, so a list holding only " " returns " " rather than "NA".
        if(strToReturn.isEmpty() && useNAifEmptyStr) {
            strToReturn = NOT_AVAILABLE;
        }
        logger.log("pinfo as comma separated string == "+strToReturn);
        return strToReturn;
    }

    public void setmArrPinfo(ArrayList<String> mArrPinfo) {
        // Stores the given list reference, not a copy, so later addPinfo calls also change the
        // caller's list.
        this.pinfo = mArrPinfo;
    }

    public String getmStrUid() {
        logger.log("getmStrUid = "+uid);
        return uid;
    }

    public String getmStrUIdBase64Encrypted() {
        return encodeBase64(getmStrUid());
    }

    public void setmStrUid(String mStrUid) {
        this.uid = mStrUid;
    }

    public String getmStrThreadId() {
        logger.log("getmStrThreadId = "+threadId);
        return threadId;
    }

    public String getmStrThreadIdBase64Encrypted() {
        return encodeBase64(getmStrThreadId());
    }

    public void setmStrThreadId(String mStrThreadId) {
        this.threadId = mStrThreadId;
    }

    /**
     * function to encode a string in base64
     *
     * @param strToBeEncrypted : string to encode
     * @return : result string
     */
    public static String encodeBase64(String strToBeEncrypted) {
        // Returns "NA" unchanged and encodes anything else as UTF-8 bytes with Base64.DEFAULT,
        // which ends the output with a newline; for example, "42" becomes "NDI=" plus a newline. A
        // null input throws on equals, the exception is caught and printed, and the empty string
        // is returned.
        String base64 = "";
        try {
            if (!strToBeEncrypted.equals(NOT_AVAILABLE)) {
                base64 = Base64.encodeToString(strToBeEncrypted.getBytes("UTF-8"), Base64.DEFAULT);
            } else {
                base64 = NOT_AVAILABLE;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return base64;
    }
}
