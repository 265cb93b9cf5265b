package com.velsatia.app.auto_complete.keyword;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

import org.apache.commons.codec.language.Metaphone;

/**
 * The word index and result cache are static, so they are shared by every instance and by
 * correct().
 */
public class KeywordAutoCorrectAsyncTask extends AsyncTask {
    private static List<String> dictionary;
    private static final Object dictionaryLock = new Object();
    private static final Object resultLock = new Object();
    /**
     * Count of findCandidates calls in progress. rebuildIndex waits for this to reach zero before
     * swapping in a new index.
     */
    private static int activeLookups = 0;
    private static HashMap<String, ArrayList<String>> wordsByKey = new HashMap<String, ArrayList<String>>();
    /**
     * Keyed by the exact word passed to correct(). It is cleared whenever the index is swapped, so
     * results from the old dictionary are dropped.
     */
    private static final HashMap<String, AutoCorrectResult> resultCache = new HashMap<>();

    private final boolean forceRebuild;

    public static class AutoCorrectResult {
        public List<DistanceResult> suggestions = new ArrayList<DistanceResult>();
        public boolean computed = false;
    }

    public static class DistanceResult implements Comparable<DistanceResult> {
        public String word;
        public float distance;

        @Override
        public int compareTo(DistanceResult other) {
            // Sorts by ascending distance, so the priority queue yields the closest word first.
            return (distance > other.distance ? 1 : (distance < other.distance ? -1 : 0));
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return refreshIndex();
    }

    public KeywordAutoCorrectAsyncTask(boolean forceRebuild) {
        this.forceRebuild = forceRebuild;
    }

    /**
     * The index is built only once unless forceRebuild is set.
     */
    protected Void refreshIndex(String... params) {
        if (forceRebuild || dictionary == null) {
            rebuildIndex();
        }
        return null;
    }

    public static AutoCorrectResult correct(String item) {
        // Null or empty input returns null, not an empty result.
        if (item == null || item.isEmpty()) return null;
        AutoCorrectResult result;
        List<String> source;
        synchronized (resultLock) {
            result = resultCache.get(item);
            source = dictionary;
        }
        if (result == null) {
            List<DistanceResult> matches = findCandidates(item);
            result = new AutoCorrectResult();
            result.computed = true;
            result.suggestions = matches;
            synchronized (resultLock) {
                if (source == dictionary) {
                    resultCache.put(item, result);
                }
            }
        }
        return result;
    }

    /**
     * Each distinct lowercase word is stored once and grouped under the key Metaphone.metaphone returns for it.
     * The new index is built without a lock. The loop then retries until no lookup is running and
     * swaps it in.
     */
    private void rebuildIndex() {
        HashMap<String, ArrayList<String>> tempIndex = new HashMap<String, ArrayList<String>>();
        HashSet<String> set = new HashSet<String>();
        Metaphone stemmer = new Metaphone();
        for (String original : KeywordAutoCompleteDB.getAllKeywordStrings()) {
            String[] parts = original.split(" ");
            for (String word : parts) {
                if (word == null) continue;
                word = word.toLowerCase();
                if (word.isEmpty() || set.contains(word)) continue;
                set.add(word);
                String stem = stemmer.metaphone(word);
                ArrayList<String> indexSet = tempIndex.get(stem);
                if (indexSet == null) {
                    indexSet = new ArrayList<String>();
                }
                indexSet.add(word);
                tempIndex.put(stem, indexSet);
            }
        }
        boolean pending = true;
        while (pending) {
            synchronized (dictionaryLock) {
                if (activeLookups < 1) {
                    synchronized (resultLock) {
                        resultCache.clear();
                        dictionary = new ArrayList<String>(set);
                    }
                    wordsByKey = tempIndex;
                    pending = false;
                }
            }
        }
    }

    /**
     * Returns at most 5 dictionary words, closest first, each within 0.7 times the input length.
     */
    public static List<DistanceResult> findCandidates(String string) {
        synchronized (dictionaryLock) {
            if (dictionary == null) return new ArrayList<DistanceResult>();
            activeLookups++;
        }
        // For example, a 4-letter input allows up to 2.8, so a word 3 edits away is dropped.
        float maxRange = string.length() * 0.7f;
        List<DistanceResult> results = new ArrayList<DistanceResult>();
        //Use a priority queue so the candidates stay ordered by distance
        Queue<DistanceResult> queue = new PriorityQueue<DistanceResult>();
        HashSet<String> contains = new HashSet<>();
        Metaphone stemmer = new Metaphone();
        String stem = stemmer.metaphone(string);
        ArrayList<String> indexItems = wordsByKey.get(stem);
        if (indexItems != null) {
            contains.addAll(indexItems);
        }
        // Every dictionary word is scored. The key only adjusts scores; it does not narrow the
        // scan.
        for (String word : dictionary) {
            float temp = levenshteinDistance(word, string);
            if (temp > 0f && contains.contains(word)) {
                //Words sharing the encoded key: cap the distance at 2 and add a tenth of its difference to 2
                float offset = (temp - 2f) / 10f;
                if (temp > 2f) {
                    temp = 2f;
                }
                temp += offset;
            }
            DistanceResult model = new DistanceResult();
            model.word = word;
            model.distance = temp;
            queue.add(model);
        }

        //Only get the top 5 results.
        for (int i = 0; i < 5 && !queue.isEmpty(); i++) {
            DistanceResult result = queue.poll();
            // Stops at the first candidate out of range, since every later candidate is at least
            // as far.
            if (result == null || result.distance <= maxRange) {
                results.add(result);
            } else {
                //Everything in the queue is ordered, so if we hit something out of bounds, we are done.
                break;
            }
        }
        synchronized (dictionaryLock) {
            activeLookups--;
        }
        return results;
    }

    //Levenshtein edit distance between two sequences
    public static int levenshteinDistance(CharSequence s, CharSequence t) {
        if (s == null || t == null) {
            throw new IllegalArgumentException("Strings must not be null");
        }

        int n = s.length(); // length of s
        int m = t.length(); // length of t

        if (n == 0) {
            return m;
        } else if (m == 0) {
            return n;
        }

        // keep the shorter sequence in s so the work arrays stay small
        if (n > m) {
            CharSequence swap = s;
            s = t;
            t = swap;
            n = m;
            m = t.length();
        }

        // create two work arrays to store integer distances
        int p[] = new int[n + 1];
        int d[] = new int[n + 1];
        int _d[]; // placeholder to assist in swapping p and d

        // indexes into strings s and t
        int i; // iterates through s
        int j; // iterates through t

        char t_j; // jth character of t

        int cost; // cost

        for (i = 0; i <= n; i++) {
            p[i] = i;
        }

        for (j = 1; j <= m; j++) {
            t_j = t.charAt(j - 1);
            d[0] = j;

            for (i = 1; i <= n; i++) {
                cost = s.charAt(i - 1) == t_j ? 0 : 1;
                // minimum of cell to the left+1, to the top+1, diagonally left and up +cost
                d[i] = Math.min(Math.min(d[i - 1] + 1, p[i] + 1), p[i - 1] + cost);
            }

            // copy current distance counts to 'previous row' distance counts
            _d = p;
            p = d;
            d = _d;
        }
        // After the last swap p holds the final row, so p[n] is the full distance.
        return p[n];
    }
}
