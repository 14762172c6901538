/*
 * Groups the polygons written with one pen stroke together with the scale and translation that map
 * them from stored font units to display coordinates. The loaded data carries this placement, and
 * scaleAndTranslate applies it in place to every vertex. toJSON and fromJSON round-trip the
 * polygons, total length and placement through nested polygon and vertex JSON.
 */
package com.norvanex.library;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A FontStroke models a collection of polygons that is written with one pen stroke.
 */
public class FontStroke implements Serializable {
    private static final long serialVersionUID = 1384990201699089673L;

    public ArrayList<FontPolygon> polygons = null;

    /** Total length of the font stroke */
    public float totalLength = 0;
    /**
     * displaySize = fontSize * scale + translate
     */
    public float translateX = 0;
    public float translateY = 0;
    public float scale = 1;

    public FontStroke() {
        polygons = new ArrayList<FontPolygon>();
    }

    /**
     * Changes the vertices in place, so a second call scales and shifts them again. Each vertex is
     * multiplied by scale and then offset by the translation: with scale 2 and translate (10, 5),
     * a vertex at (3, 4) ends at (16, 13). Control points are offset only for 'Q' vertices.
     * totalLength is scaled but not translated.
     */
    public void scaleAndTranslate() {
        totalLength = totalLength * scale;
        for (FontPolygon polygon : polygons) {
            for (FontVertex vertex : polygon.vertices) {
                vertex.mul(scale);
                vertex.x += translateX;
                vertex.y += translateY;
                if (vertex.command == 'Q') {
                    vertex.controlX += translateX;
                    vertex.controlY += translateY;
                }
            }
        }
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray jarrayPolygons = new JSONArray();
        for (FontPolygon polygon : polygons) {
            jarrayPolygons.put(polygon.toJSON());
        }
        json.put("polygons", jarrayPolygons);
        json.put("totalLength", totalLength);
        json.put("translateX", translateX);
        json.put("translateY", translateY);
        json.put("scale", scale);
        return json;
    }

    public static FontStroke fromJSON(JSONObject json) throws JSONException {
        FontStroke fontStroke = new FontStroke();
        JSONArray jarrayPolygons = json.getJSONArray("polygons");
        int nPolygons = jarrayPolygons.length();
        fontStroke.polygons = new ArrayList<FontPolygon>(nPolygons);
        for (int i = 0; i < nPolygons; i++) {
            JSONObject jpoly = jarrayPolygons.getJSONObject(i);
            fontStroke.polygons.add(FontPolygon.fromJSON(jpoly));
        }
        fontStroke.totalLength = (float)json.getDouble("totalLength");
        fontStroke.translateX = (float)json.getDouble("translateX");
        fontStroke.translateY = (float)json.getDouble("translateY");
        fontStroke.scale = (float)json.getDouble("scale");
        return fontStroke;
    }
}
