package com.norvanex.library;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Collection of spots (screen locations where contact was made).
 */
public class PenStroke implements Serializable {
    private static final long serialVersionUID = -2388762158815227305L;

    /**
     * readObject replaces this list with the deserialized one.
     */
    public ArrayList<PenSpot> spots = new ArrayList<PenSpot>();

    public int type;
    public int color;
    public int width;
    public int alpha;

    /**
     * coverage, excess and grade are not serialized or written to JSON. After Java deserialization
     * coverage and excess are 0 and grade is null, because field initializers do not run.
     */
    public float coverage = 0;
    public float excess = 0;

    public static enum Grade {
        PASS,
        WRONG_DIRECTION,
        TOO_LONG,
        NOT_ENOUGH_COVERAGE,
        WRONG_STROKE,
        NOT_YET_GRADED;
    }
    public Grade grade = Grade.NOT_YET_GRADED;

    public PenStroke() {
    }

    /**
     * Scale all spots, then translate them
     *
     * @param translateX Translate x-coordinate
     * @param translateY Translate y-coordinate
     * @param scale Scale factor
     */
    public void scaleAndTranslate(float translateX, float translateY, float scale) {
        // Scaling comes before translating. Example: spot (10, 20) with scale 0.5 and translate
        // (5, 5) becomes (10, 15).
        for (PenSpot spot : spots) {
            spot.mul(scale);
            spot.x += translateX;
            spot.y += translateY;
        }
    }

    /**
     * Must match the order written by writeObject. The list cast is unchecked.
     */
    private void readObject(ObjectInputStream in)
                            throws ClassNotFoundException,IOException {
        spots = (ArrayList<PenSpot>)in.readObject();
        type = in.readInt();
        color = in.readInt();
        width = in.readInt();
        alpha = in.readInt();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(spots);
        out.writeInt(type);
        out.writeInt(color);
        out.writeInt(width);
        out.writeInt(alpha);
    }

    /**
     * Create JSON object for file i/o
     * @return JSON data is array of points, each of which is [x, y, pressure]
     */
    public JSONArray toJSON() throws JSONException {
        // Only spot positions and pressure are written. type, color, width and alpha are not, and
        // fromJSON leaves them at 0.
        JSONArray jarrayPenStroke = new JSONArray();
        for (PenSpot spot : spots) {
            jarrayPenStroke.put(spot.toJSON());
        }
        return jarrayPenStroke;
    }

    /**
     * Create PenStroke from JSON
     * @param json JSON data
     * @return PenStroke
     * @throws JSONException
     */
    public static PenStroke fromJSON(JSONArray json) throws JSONException {
        int nPts = json.length();
        PenStroke penStroke = new PenStroke();
        for (int i=0; i<nPts; i++) {
            JSONArray jpt = json.getJSONArray(i);
            penStroke.spots.add(PenSpot.fromJSON(jpt));
        }
        return penStroke;
    }
}
