/*
 * Reads the watch history from the private "watch_history" preferences and turns each JSON entry's
 * title into a Movie.
 */
package com.welderex.somalitv1;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class WatchHistory {

    private static final String PREFS_NAME = "watch_history";

    /** The stored history: a JSON array of {"title": ...} objects under "history". */
    public static List<Movie> getHistory(Context context) {
        List<Movie> movies = new ArrayList<>();
        // The "[]" default means a device with no stored history gets an empty list.
        String json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("history", "[]");
        try {
            JSONArray entries = new JSONArray(json);
            for (int i = 0; i < entries.length(); i++) {
                movies.add(new Movie(entries.getJSONObject(i).getString("title")));
            }
        } catch (JSONException e) {
            // Clearing discards entries parsed before the failure, so malformed JSON or an entry
            // without "title" yields an empty list, never a partial one.
            movies.clear();
        }
        return movies;
    }
}
