/*
 * Fetches search suggestions over HTTP for a scope, blocking until the answer arrives, and returns
 * them lowercased, without duplicates and with the search text inserted. The scope picks the
 * service URL and which of two JSON shapes to parse; any network or parse failure reaches the
 * caller as an IOException.
 */
package com.jalnetra.wearlibrary.phone.features;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONTokener;

public class SuggestionsRestClient
{
    public static List<String> call(String search, String lang, String scope) throws IOException
    {
        HttpClient httpClient = new DefaultHttpClient();
        String url;
        // yahoo uses its own service; bing and bing_youtube share one; youtube uses the Google
        // service with the youtube client; every other scope, null included, uses the firefox
        // client. Only the two Google URLs carry the language.
        if (Suggestions.SCOPE_YAHOO.equals(scope))
            url = "http://ff.search.yahoo.com/gossip?output=fxjson&command=" + URLEncoder.encode(search, "UTF-8");
        else if (Suggestions.SCOPE_BING.equals(scope) ||
                 Suggestions.SCOPE_BING_YOUTUBE.equals(scope))
            url = "http://api.bing.com/osjson.aspx?query=" + URLEncoder.encode(search, "UTF-8");
        else if (Suggestions.SCOPE_GOOGLE_YOUTUBE.equals(scope))
            url = "http://suggestqueries.google.com/complete/search?client=youtube&ds=yt&hl=" + lang + "&q=" + URLEncoder.encode(search, "UTF-8");
        else
            url = "http://suggestqueries.google.com/complete/search?client=firefox&hl=" + lang + "&q=" + URLEncoder.encode(search, "UTF-8");
        HttpGet request = new HttpGet(url);

        request.setHeader("charset", "utf-8");
        // BasicResponseHandler returns the body as a string and throws for status codes of 300 and
        // above, so an error page is never parsed.
        ResponseHandler<String> rh = new BasicResponseHandler();
        String answer;
        // One client a request: its connections are closed once the answer is read.
        try
        {
            answer = httpClient.execute(request, rh);
        }
        finally
        {
            httpClient.getConnectionManager().shutdown();
        }

        List<String> result = new ArrayList<>();
        HashSet<String> values = new HashSet<>();

        try
        {
            if (Suggestions.SCOPE_GOOGLE_YOUTUBE.equals(scope))
            {
                // The youtube answer is read as a sequence of values: the first is discarded, and
                // the second must be an array whose element 1 lists arrays that each start with a
                // suggestion string.
                JSONTokener tokener = new JSONTokener(answer);
                tokener.nextValue();
                JSONArray suggestions = (JSONArray) tokener.nextValue();
                suggestions = suggestions.getJSONArray(1);
                for (int i = 0; i < suggestions.length(); i++)
                {
                    try
                    {
                        // A malformed entry throws inside this per-entry try and is skipped, so it
                        // does not fail the whole list.
                        JSONArray entry = suggestions.getJSONArray(i);
                        String value = entry.getString(0).toLowerCase();
                        if (!values.contains(value))
                        {
                            values.add(value.toLowerCase());
                            result.add(value);
                        }
                    }
                    catch (Throwable t)
                    {
                        //ignore
                    }
                }
            }
            else
            {
                // For the other scopes, the answer is one JSON array whose element 1 is a list of
                // suggestion strings.
                JSONArray suggestions = new JSONArray(answer);
                suggestions = suggestions.getJSONArray(1);
                for (int i = 0; i < suggestions.length(); i++)
                {
                    try
                    {
                        String value = suggestions.getString(i).toLowerCase();
                        // Under bing_youtube, values containing a dot are dropped; in every scope,
                        // a value already seen is dropped, so the first occurrence keeps its
                        // place. Example: "Cats", "cats" and "cat.com" under bing_youtube give
                        // only "cats".
                        if (
                                (
                                        !Suggestions.SCOPE_BING_YOUTUBE.equals(scope) ||
                                        !value.contains(".")
                                ) &&
                                !values.contains(value))
                        {
                            values.add(value.toLowerCase());
                            result.add(value);
                        }
                    }
                    catch (Throwable t)
                    {
                        //ignore
                    }
                }
            }
        }
        catch (Throwable e)
        {
            throw new IOException(e);
        }

        // The search is compared as given, not lowercased, so a search with capitals is added even
        // when its lowercase form is present. It goes in at index 1, or at 0 for an empty list:
        // "a", "b" plus "x" gives "a", "x", "b".
        if (!values.contains(search))
            result.add(Math.min(1, result.size()), search);

        return result;
    }

}
