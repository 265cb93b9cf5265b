/*
 * Parses query strings into ordered lists of values per key, and counts how often a character
 * occurs.
 */
package com.velsatia.app.utilities;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class StringUtils {

    /**
     * Keys are URL-decoded but values are kept raw, and repeated keys collect their values in
     * order. For example, "a=1&a=2&b" gives a [1, 2] and b [""]. A URL with no query makes
     * getQuery return null, and split then throws.
     */
    public static Map<String, List<String>> parseQuery(URL url) throws UnsupportedEncodingException {
        Map<String, List<String>> query_pairs = new LinkedHashMap<String, List<String>>();
        String query = url.getQuery();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            // Only an "=" after the first character splits the pair, so "=x" becomes the key "=x"
            // with an empty value.
            String key = URLDecoder.decode(idx > 0 ? pair.substring(0, idx) : pair, "UTF-8");
            if (!query_pairs.containsKey(key)) {
                query_pairs.put(key, new LinkedList<String>());
            }
            String value = idx > 0 && pair.length() > idx + 1 ? pair.substring(idx + 1) : "";
            query_pairs.get(key).add(value);
        }
        return query_pairs;
    }

    public static int countChar(String text, char ch) {
        int count = 0;
        if (null != text) {
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == ch)
                    count++;
            }
        }
        return count;
    }
}
