package com.norvanex.library;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of scoring one character
 */
public class CharacterScore {
    /** 0..3 indicates number of stars. */
    public double score = 0;
    /** true if letter guidance was used */
    public boolean guided = false;
    /** number of pen strokes */
    public int numPenStrokes = 0;
    /** time that score was stored */
    public Date timestamp;

    /**
     * timestamp must be set before calling. It is stored as epoch milliseconds.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("score", score);
        json.put("guided", guided);
        json.put("numPenStrokes", numPenStrokes);
        json.put("timestamp", timestamp.getTime());
        return json;
    }

    /**
     * Returns null for null input. A missing or mistyped key throws JSONException rather than
     * falling back to a default.
     */
    public static CharacterScore fromJSON(JSONObject json) throws JSONException {
        CharacterScore characterScore = null;
        if (json != null) {
            characterScore = new CharacterScore();
            characterScore.score = json.getDouble("score");
            characterScore.guided = json.getBoolean("guided");
            characterScore.numPenStrokes = json.getInt("numPenStrokes");
            characterScore.timestamp = new Date(json.getLong("timestamp"));
        }
        return characterScore;
    }
}
