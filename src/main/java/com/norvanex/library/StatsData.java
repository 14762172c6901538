package com.norvanex.library;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Information about stats for one character (and script).
 */
public class StatsData {

    public int countCompleted = 0;   // how many times character has been written completely and successfully.
    public int countGuided = 0;      // how many completions implied using the guided mode.
    public CharacterScore bestScore; // best score obtained by a completion.

    /**
     * Create JSON object with object data.
     */
    public JSONObject toJSON() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("countCompleted", countCompleted);
        json.put("countGuided", countGuided);
        // A null bestScore leaves the key out, and fromJSON reads that back as null.
        if (bestScore != null) {
            json.put("bestScore", bestScore.toJSON());
        }
        return json;
    }

    /**
     * Create a stats data object from JSON.
     */
    public static StatsData fromJSON(JSONObject json) throws JSONException {
        final StatsData entry = new StatsData();
        // Unlike bestScore, both counts are required, and getInt throws JSONException when one is
        // missing.
        entry.countCompleted = json.getInt("countCompleted");
        entry.countGuided = json.getInt("countGuided");
        // bestScore is only written when present
        final JSONObject bestScoreJson = json.optJSONObject("bestScore");
        if (bestScoreJson != null) {
            entry.bestScore = CharacterScore.fromJSON(bestScoreJson);
        }
        return entry;
    }
}
