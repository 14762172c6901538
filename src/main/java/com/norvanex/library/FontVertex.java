/*
 * Represents one point of a polygon outline, together with the path command that reaches it and a
 * normalized time t used to order vertices. The same fields pass through three channels: mul for
 * scaling, custom writeObject and readObject for Java serialization, and a compact positional JSON
 * array. Drawing code turns the command into a path move, a line, a quadratic curve or a close.
 */
package com.norvanex.library;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Object used to store polygon points within java application
 * A TrueType vertex command is one of an array of consecutive points.
 */
public class FontVertex implements Serializable,Comparable<FontVertex> {
    private static final long serialVersionUID = 1421648614936164891L;

    public float x = 0;
    public float y = 0;
    /** Normalized time, used for ordering vertices. */
    public float t = 0;
    /** 'Z' = close polygon, 'Q', 'L', or 'M' */
    public char command = '\0';
    /** Position for commands of type 'Q' */
    public float controlX = 0;
    public float controlY = 0;

    /**
     * Not part of the serialized stream: writeObject and readObject cover only the coordinate,
     * time, command and control fields.
     */
    public ArrayList<StrokeCandidate> strokeCandidates;

    public class StrokeCandidate {
        public float distance = -1;
        public float t = -1;
    }

    public FontVertex(float x, float y) {
        this.x = x;
        this.y = y;
        strokeCandidates = new ArrayList<StrokeCandidate>();
    }

    public void mul(float s) {
        x = x * s;
        y = y * s;
        // t is scaled along with the coordinates, so a positive s keeps the order that compareTo
        // relies on.
        t = t * s;
        controlX = controlX * s;
        controlY = controlY * s;
    }

    private void readObject(ObjectInputStream in)
                            throws ClassNotFoundException,IOException {
        x = in.readFloat();
        y = in.readFloat();
        t = in.readFloat();
        command = in.readChar();
        controlX = in.readFloat();
        controlY = in.readFloat();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeFloat(x);
        out.writeFloat(y);
        out.writeFloat(t);
        out.writeChar(command);
        out.writeFloat(controlX);
        out.writeFloat(controlY);
    }

    @Override
    public int compareTo(FontVertex another) {
        // Orders vertices by t alone, so two vertices with equal t compare as equal whatever their
        // positions.
        float cmp = Float.valueOf(t).compareTo(Float.valueOf(another.t));
        return (int)cmp;
    }

    /**
     * Encodes positionally as [command, t, x, y, controlX, controlY] and drops the fields the
     * command does not use. A 'Z' vertex becomes ["Z", t], an 'L' or 'M' vertex has four entries,
     * and only 'Q' carries all six. fromJSON reads the indices in this same order.
     */
    public JSONArray toJSON() throws JSONException {
        JSONArray json = new JSONArray();
        json.put(String.valueOf(command));
        json.put(t);
        if (command != 'Z') {
            json.put(x);
            json.put(y);
        }
        if (command == 'Q') {
            json.put(controlX);
            json.put(controlY);
        }
        return json;
    }

    public static FontVertex fromJSON(JSONArray json) throws JSONException {
        FontVertex vertex = new FontVertex(0, 0);
        vertex.command = json.getString(0).charAt(0);
        vertex.t = (float)json.getDouble(1);
        if (vertex.command != 'Z') {
            vertex.x = (float)json.getDouble(2);
            vertex.y = (float)json.getDouble(3);
        }
        if (vertex.command == 'Q') {
            vertex.controlX = (float)json.getDouble(4);
            vertex.controlY = (float)json.getDouble(5);
        }
        return vertex;
    }
}
