/*
 * Fetches search suggestions for a query from one of several web suggestion endpoints, picked by
 * scope, and returns them as a lowercase list without duplicates, with the query itself placed
 * near the front. call builds the URL, makes one blocking GET, then parses the JSON in the shape
 * that scope's endpoint returns. A response whose outer structure cannot be parsed raises
 * IOException, while a single bad entry is skipped.
 */
package com.jalnetra.wearlibrary.wear.features;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONTokener;

public class SuggestionsRestClient {
    /**
     * Blocks on network I/O, so it must run off the main thread. Any scope other than the named
     * constants falls through to the last URL form.
     */
    public static List<String> call(String search, String lang, String scope) throws IOException {
        HttpClient httpClient = new DefaultHttpClient();
        String url = null;
        if (Suggestions.SCOPE_YAHOO.equals(scope)) {
            url = "http://ff.search.yahoo.com/gossip?output=fxjson&command=" + URLEncoder.encode(search, "UTF-8");
        } else if (Suggestions.SCOPE_BING.equals(scope) || Suggestions.SCOPE_BING_YOUTUBE.equals(scope)) {
            url = "http://api.bing.com/osjson.aspx?query=" + URLEncoder.encode(search, "UTF-8");
        } else if (Suggestions.SCOPE_GOOGLE_YOUTUBE.equals(scope)) {
            url = "http://suggestqueries.google.com/complete/search?client=youtube&ds=yt&hl=" + lang + "&q=" + URLEncoder.encode(search, "UTF-8");
        } else {
            url = "http://suggestqueries.google.com/complete/search?client=firefox&hl=" + lang + "&q=" + URLEncoder.encode(search, "UTF-8");
        }

        HttpGet request = new HttpGet(url);
        request.setHeader("charset", "utf-8");
        ResponseHandler<String> rh = new BasicResponseHandler();

        String response;
        // One client a request: its connections are closed once the answer is read.
        try {
            response = httpClient.execute(request, rh);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        List<String> result = new ArrayList<>();
        // Holds the lowercased suggestions already added, so repeats are dropped.
        Set<String> values = new HashSet<>();
        try {
            if (Suggestions.SCOPE_GOOGLE_YOUTUBE.equals(scope)) {
                // This scope's response holds two top-level JSON values, read one after the other
                // from the same tokener.
                JSONTokener tokener = new JSONTokener(response);
                // skip the leading value before the suggestions array
                tokener.nextValue();
                JSONArray array = (JSONArray) tokener.nextValue();
                // Element 1 holds one array per suggestion, with the suggestion text at index 0.
                JSONArray valuesArray = array.getJSONArray(1);

                for (int i = 0; i < valuesArray.length(); i++) {
                    // A malformed entry is skipped and the loop goes on to the next.
                    try {
                        JSONArray valueArray = valuesArray.getJSONArray(i);
                        String value = valueArray.getString(0).toLowerCase();
                        if (!values.contains(value)) {
                            values.add(value.toLowerCase());
                            result.add(value);
                        }
                    } catch (Throwable t) {
                    }
                }
            } else {
                JSONArray array = new JSONArray(response);

                // Element 1 of the outer array is a flat array of suggestion strings.
                JSONArray valuesArray = array.getJSONArray(1);
                for (int i = 0; i < valuesArray.length(); i++) {
                    try {
                        String value = valuesArray.getString(i).toLowerCase();

                        // For this scope, any suggestion containing a dot is left out.
                        if (Suggestions.SCOPE_BING_YOUTUBE.equals(scope) && value.contains(".")) {
                            continue;
                        }

                        if (!values.contains(value)) {
                            values.add(value.toLowerCase());
                            result.add(value);
                        }
                    } catch (Throwable t) {
                    }
                }
            }
        } catch (Throwable e) {
            // Wraps any parse failure so callers only need to handle IOException.
            throw new IOException(e);
        }

        // Compared exactly, without lowercasing. Position 1 keeps the top suggestion first:
        // ["a","b"] becomes ["a", search, "b"], and an empty list becomes [search].
        if (!values.contains(search)) {
            result.add(Math.min(1, result.size()), search);
        }

        return result;
    }
}
