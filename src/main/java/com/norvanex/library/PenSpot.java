/*
 * Extends the Spot touch sample with a coverage flag, scaling and two serialized forms. Java
 * serialization writes position, size, pressure, time and tool. JSON keeps only x, y and pressure,
 * so a spot read by fromJSON has size zero, the current time and TOOL_TYPE_FINGER.
 */
package com.norvanex.library;

import com.google.android.apps.markers.Spot;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A single pen stroke record
 */
public class PenSpot extends Spot implements Serializable {
    private static final long serialVersionUID = -144719181558138205L;

    private static final int TOOL_TYPE_FINGER = 1;

    /** Covered by pen stroke */
    public boolean covered = false;

    public PenSpot() {
        super(0, 0, 0.0f, 0.0f, System.currentTimeMillis(), TOOL_TYPE_FINGER);
    }

    public PenSpot(Spot src) {
        super(src);
    }

    /**
     * Scales position only; size and pressure keep their values.
     */
    public void mul(float s) {
        x = x * s;
        y = y * s;
    }

    /**
     * Reads the fields in exactly the order writeObject writes them; covered is not in the stream,
     * so it is false after reading.
     */
    private void readObject(ObjectInputStream in)
                            throws ClassNotFoundException,IOException {
        x = in.readFloat();
        y = in.readFloat();
        size = in.readFloat();
        pressure = in.readFloat();
        time = in.readLong();
        tool = in.readInt();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeFloat(x);
        out.writeFloat(y);
        out.writeFloat(size);
        out.writeFloat(pressure);
        out.writeLong(time);
        out.writeInt(tool);
    }

    /**
     * Create JSON object for file i/o
     * @return JSON data [x, y, pressure]
     */
    public JSONArray toJSON() throws JSONException {
        JSONArray json = new JSONArray();
        json.put(x);
        json.put(y);
        json.put(pressure);
        return json;
    }

    /**
     * Create PenSpot from JSON
     * @param json JSON data
     * @return PenSpot
     * @throws JSONException
     */
    public static PenSpot fromJSON(JSONArray json) throws JSONException {
        // Starts from the default constructor, so every field the array lacks keeps that
        // constructor's value, including the current time.
        PenSpot spot = new PenSpot();
        spot.x =  (float)json.getDouble(0);
        spot.y =  (float)json.getDouble(1);
        spot.pressure =  (float)json.getDouble(2);
        return spot;
    }
}
