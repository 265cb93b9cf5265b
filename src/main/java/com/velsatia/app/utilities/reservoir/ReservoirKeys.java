package com.velsatia.app.utilities.reservoir;

/**
 * Reservoir keys of the prefetched data. Each kind has its own prefix, so a category, a filter and
 * a notification with the same id are stored apart, and none meets the recommended page's key
 * "mKeyStr_PREFETCHED_DATA_RECOMENDED_PAGE".
 */
public class ReservoirKeys {

    private static final String CATEGORY_PREFIX = "mKeyStr_PREFETCHED_DATA_CATEGORY_";
    private static final String FILTER_PREFIX = "mKeyStr_PREFETCHED_DATA_FILTER_";
    private static final String NOTIFICATION_PREFIX = "mKeyStr_PREFETCHED_DATA_CUSTOM_NOTIF_";

    public static String categoryKey(String cid) {
        return CATEGORY_PREFIX + cid;
    }

    public static String filterKey(String filter) {
        return FILTER_PREFIX + filter;
    }

    public static String notificationKey(String nid) {
        return NOTIFICATION_PREFIX + nid;
    }
}
