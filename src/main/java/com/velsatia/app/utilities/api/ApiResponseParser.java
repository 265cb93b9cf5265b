/*
 * Turns server JSON responses into model objects and reads the error block that may come with
 * them. saveCategories replaces the stored category set: it clears the table, parses the array
 * with Gson, saves every entry in one ActiveAndroid transaction, then swaps the in-memory
 * AppConstants.categories list and flags search for refresh. Each parse method pulls one key
 * ("suggestions", "results", "hero", "meta") out of a response and lets Gson fill only fields
 * marked with @Expose. Each logs how long the step took in milliseconds and turns any failure into
 * an IllegalStateException. hasError is the check to make before getErrorCode or getErrorText,
 * which throw when no error object is present.
 */
package com.velsatia.app.utilities.api;

import com.activeandroid.ActiveAndroid;
import com.crashlytics.android.Crashlytics;
import com.google.gson.reflect.TypeToken;
import com.google.gson.GsonBuilder;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.models.CategoryModel;
import com.velsatia.app.models.ModelMeta;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.mothership.ActivityMotherShip;
import com.velsatia.app.parsers.SuggestionTileParser;
import com.velsatia.app.utilities.AppConstants;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.notification.GCMHelper;
import com.velsatia.app.xmpp.SWXmppDB;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiResponseParser {

    /**
     * Synchronized on the class, so two category saves never interleave their clear, insert and
     * cache swap; the other methods here take no lock. Any exception is printed, sent to
     * Crashlytics and swallowed, so the caller gets no signal of failure.
     */
    public synchronized static void saveCategories(JSONArray categoryArray) {
        try {
            SWXmppDB.deleteAllCategories();
            // Stores the running app version under this preference key at the moment the table is
            // cleared.
            CustomSaltEncryptedPreferenceHelper.putInt("mStrPrefKeyIntCategoryDBClearAppVersion", GCMHelper.getAppVersion(BaseApplication.getInstance()));
            Type listType = new TypeToken<List<CategoryModel>>() {
            }.getType();
            // For a List type token Gson builds its default ArrayList; fields without @Expose are
            // left as the constructor set them.
            ArrayList<CategoryModel> list = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(categoryArray.toString(), listType);
            HomerLogger.debug("after parsing category response size" + list.size());
            // Saves are batched in one transaction, which is marked successful only after the loop
            // finishes, so a save that throws leaves it unmarked when the finally block ends it.
            ActiveAndroid.beginTransaction();
            for (CategoryModel categoryEntity : list) {
                categoryEntity.save();
            }
            ActiveAndroid.setTransactionSuccessful();
            // The cache is replaced with a fresh list rather than cleared in place, and only once
            // the transaction has been marked successful.
            AppConstants.categories = new ArrayList<CategoryModel>();
            AppConstants.categories.addAll(list);
            ActivityMotherShip.shouldRefreshSearch = true;
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } finally {
            // Ends the transaction only if one is open, because an exception from the delete, the
            // preference write or the parse arrives before beginTransaction is reached.
            if (ActiveAndroid.inTransaction()) {
                ActiveAndroid.endTransaction();
            }
        }
        HomerLogger.debug("categories successfully added to database");
    }

    /**
     * getString returns the "suggestions" array as JSON text, which Gson then parses into tiles; a
     * missing key or malformed array is logged and rethrown as IllegalStateException.
     */
    public static ArrayList<SuggestionTileParser> parseSuggestions(JSONObject responseObject) {
        String tag = "Api Response Parser";
        try {
            long startTime = System.currentTimeMillis();


            Type listType = new TypeToken<List<SuggestionTileParser>>() {
            }.getType();
            ArrayList<SuggestionTileParser> list = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(responseObject.getString("suggestions"), listType);

            long time = System.currentTimeMillis() - startTime;
            HomerLogger.log(tag, list.size()+" suggestions took " + time + " ms");

            return list;
        } catch (Exception e) {
            HomerLogger.logException("ApiResponseParserError", e.getMessage(),e);
            throw new IllegalStateException("RESPONSE ERROR COULD NOT PARSE SUGGESTIONS ARRAY : ");
        }
    }

    public static ArrayList<ProductDetailModel> parseProducts(JSONObject mJsonObResponse, GACustomVariables gaCustomVariables) {
        String tag = "Api Response Parser";
        try {
            long startTime = System.currentTimeMillis();


            Type listType = new TypeToken<List<ProductDetailModel>>() {
            }.getType();
            ArrayList<ProductDetailModel> list = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(mJsonObResponse.getString("results"), listType);

            // A product whose earnings are null or empty gets calculateEarnings called, while one
            // that arrives with earnings keeps the server value. Each product id is added to
            // gaCustomVariables in list order, and a null gaCustomVariables ends in the
            // IllegalStateException below.
            for (ProductDetailModel product : list) {
                if (product.getEarnings() == null || product.getEarnings().isEmpty()) {
                    product.calculateEarnings();
                }
                gaCustomVariables.addPinfo(product.getProductId());
            }

            long time = System.currentTimeMillis() - startTime;
            HomerLogger.log(tag, list.size()+" products took " + time + " ms");

            return list;
        } catch (Exception e) {
            HomerLogger.logException("ApiResponseParserError", e.getMessage(),e);
            throw new IllegalStateException("RESPONSE ERROR COULD NOT PARSE RESULTS ARRAY : " + "Make sure you have checked for If The Response Josn Object contains 'results' key ");
        }
    }

    public static ProductDetailModel parseHeroProduct(JSONObject mJsonObResponse) {
        String tag = "Api Response Parser";
        try {
            long startTime = System.currentTimeMillis();
            // The same earnings rule as in parseProducts, applied to the single object under
            // "hero".
            ProductDetailModel product = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(mJsonObResponse.getString("hero"), ProductDetailModel.class);
            if (product.getEarnings() == null || product.getEarnings().isEmpty()) {
                product.calculateEarnings();
            }

            long time = System.currentTimeMillis() - startTime;
            HomerLogger.log(tag,"Hero Product took " + time + " ms");
            return product;
        } catch (Exception e) {
            HomerLogger.logException("ApiResponseParserError", e.getMessage(),e);
            throw new IllegalStateException("ERROR WHILE PARSING HERO PRODUCT : " + "MAKE SURE you check for 'hero' key present before calling this function, also if you have already done that then there is something wrong with the json format");
        }


    }

    public static ModelMeta parseMeta(JSONObject mJsonObResponse) {
        String tag = "Api Response Parser";
        try {
            long startTime = System.currentTimeMillis();
            // Meta needs no post-processing, so the Gson result is returned as parsed.
            ModelMeta meta = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(mJsonObResponse.getString("meta"), ModelMeta.class);

            long time = System.currentTimeMillis() - startTime;
            HomerLogger.log(tag, "Metadata took " + time + " ms");
            return meta;
        } catch (Exception e) {
            HomerLogger.logException("ApiResponseParserError", e.getMessage(),e);
            throw new IllegalStateException("ERROR WHILE PARSING Metadata : " + "MAKE SURE you check for 'meta' key present before calling this function, also if you have already done that then there is something wrong with the json format");
        }


    }

    /**
     * A null response counts as an error, so one test covers both a failed request and an error
     * the server reported. For example, {"error":{...}} gives true and {"results":[]} gives false;
     * only the presence of the key is checked, not its content.
     */
    public static boolean hasError(JSONObject responseObject) {
        if (responseObject == null || responseObject.has("error")) {
            return true;
        } else {
            return false;
        }


    }

    /**
     * Throws IllegalStateException when "error" is absent, is not an object, or lacks "code";
     * getErrorText below follows the same rule for "text".
     */
    public static String getErrorCode(JSONObject responseObject) {
        try {
            return responseObject.getJSONObject("error").getString("code");
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Make Sure you have called ApiResponseParser.checkIfErrorInResponse(mJsonObResponse)  Before calling this function .");
        }

    }

    public static String getErrorText(JSONObject responseObject) {
        try {
            return responseObject.getJSONObject("error").getString("text");
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Make Sure you have called ApiResponseParser.checkIfErrorInResponse(mJsonObResponse)  Before calling this function .");
        }
    }

}
