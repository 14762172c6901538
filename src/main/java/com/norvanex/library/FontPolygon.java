/*
 * Holds one filled shape of a character as an ordered list of path vertices, tagged with the index
 * of the stroke it belongs to. toJSON and fromJSON round-trip only the vertices and strokeIndex.
 * The grade points, label and arrow points, length and arrowDegrees are not written, so after
 * loading they are null or zero.
 */
package com.norvanex.library;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polygon (collection of FontVertex)
 */
public class FontPolygon implements Serializable {
    private static final long serialVersionUID = -8033667467081850542L;

    public ArrayList<FontVertex> vertices = null;
    public int strokeIndex;
    /** Used for pen stroke alignment to font */
    public ArrayList<FontGradePoint> gradePoints = null;
    public Point2D labelPoint = null;
    public Point2D arrowPoint = null;
	public float length;
	public float arrowDegrees = 0;

	public FontPolygon() {
        vertices = new ArrayList<FontVertex>();
    }

    public FontPolygon(int polyPts) {
        vertices = new ArrayList<FontVertex>(polyPts);
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("strokeIndex", strokeIndex);
        JSONArray jarrayVertices = new JSONArray();
        for (FontVertex fontVertex : vertices) {
            jarrayVertices.put(fontVertex.toJSON());
        }
        json.put("vertices", jarrayVertices);
        return json;
    }

    /**
     * Expects an object with a "vertices" array of vertex arrays and an integer "strokeIndex"; a
     * missing key or a wrongly typed entry raises JSONException. The vertex list is sized to the
     * array length before it is filled.
     */
    public static FontPolygon fromJSON(JSONObject json) throws JSONException {
        JSONArray jarrayVertices = json.getJSONArray("vertices");
        int nVertices = jarrayVertices.length();
        FontPolygon polygon = new FontPolygon(nVertices);
        for (int i = 0; i < nVertices; i++) {
            JSONArray jvert = jarrayVertices.getJSONArray(i);
            polygon.vertices.add(FontVertex.fromJSON(jvert));
        }
        polygon.strokeIndex = json.getInt("strokeIndex");
        return polygon;
    }
}
