/*
 * Holds app-wide static state: the loaded category list, a lazy id index over it, the base URL and
 * a 15-second request timeout.
 */
package com.velsatia.app.utilities;

import com.velsatia.app.models.CategoryModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppConstants {

    public static boolean categoriesLoaded = false;
    public static List<CategoryModel> categories = new ArrayList<CategoryModel>();

    private static HashMap<String, CategoryModel> categoryById = null;

    /**
     * The index is built once, from the list as it stands at the first call with a non-empty list;
     * for a duplicate cid the later entry wins.
     */
    public static CategoryModel getCategoryById(String cid) {
        if (categories.isEmpty()) return null;

        if (categoryById == null) {
            categoryById = new HashMap<String, CategoryModel>();
            for (CategoryModel category : categories) {
                categoryById.put(category.getCid(), category);
            }
        }

        return categoryById.get(cid);
    }

    public static String getBaseUrl() {
        return "http://www.storefront.example/";
    }

    public static int requestTimeoutMillis = 1000 * 15;
}
