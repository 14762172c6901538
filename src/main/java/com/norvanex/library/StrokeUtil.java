/*
 * Grades a hand-drawn pen stroke against the outline of a font stroke, turns stroke-try counts
 * into a 0 to 3 star score, and decrypts and gunzips font data into a JSON array. Grading runs
 * from gradeStroke through gradeStrokeHelper. That helper rebuilds each polygon's grade points
 * along the outline's centre line, spaced by the pen's average segment length (initGradePoints).
 * It then measures coverage, the share of grade points some pen segment matches, and excess, the
 * share of pen length that matches none; isMatching judges both by distance and direction. Grading
 * writes into the shared objects (polygon grade points and length, covered flags, the pen stroke's
 * grade, coverage and excess), so the pen stroke passed in is the one returned.
 */
package com.norvanex.library;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

/*
 * Shared stroke grading and font data utilities
 */
public abstract class StrokeUtil {
    public static final float GRADING_MINIMUM_COVERAGE = 0.7f;           // minimum fraction of font stroke that must be included in pen stroke
    public static final float GRADING_MAXIMUM_EXCESS = 0.4f;             // maxiumum fraction of pen stroke length that can be excess
    public static final float GRADING_SHORT_THRESHOLD = 100.0f;          // if font stroke length shorter than threshold, grading is more lenient
    public static final float GRADING_MINIMUM_COVERAGE_SHORT = 0.4f;     // minimum coverage for short font strokes
    public static final float GRADING_MAXIMUM_EXCESS_SHORT = 0.8f;       // maximum excess for short font strokes
    /**
     * Compared against a squared distance scaled by fontScale squared, so at scale 1 a pen spot
     * may lie about 28.3 units (the square root of 800) from a grade point.
     */
    public static final float GRADING_DISTANCE_SQUARED_ALLOWANCE = 800.0f;  // maximum distance squared for touching font stroke
    public static final double GRADING_ANGLE_ALLOWANCE = 0.3;          // maximum angle allowed between pen stroke and font stroke
    /**
     * Passed by the public initGradePoints overload; the value 1.0 makes initGradePoints skip its
     * pruning step.
     */
    public static final double GRADE_POINT_THRESHOLD = 1.0;            // max "length" between grade points (for lines)

    public static final byte FONT_KEY[] = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Decrypts with the AES cipher from FONT_KEY using the provider's default mode and padding,
     * gunzips the plaintext, and parses it as a JSON array. Parse errors are rethrown as
     * IOException, while cipher failures keep their own exception types.
     */
    static public JSONArray getJson(byte[] compressedEncrypted) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, IOException {
        SecretKeySpec key = new SecretKeySpec(StrokeUtil.FONT_KEY, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] compressed = cipher.doFinal(compressedEncrypted);
        byte[] json = gzipDecompress(compressed);
        try {
            return new JSONArray(new String(json));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    static public byte[] gzipCompress(String text) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream(text.length());
        GZIPOutputStream gos = new GZIPOutputStream(os);
        gos.write(text.getBytes());
        // Closing finishes the gzip stream and writes its trailer; reading os before this would
        // give incomplete data.
        gos.close();
        byte[] compressed = os.toByteArray();
        os.close();
        return compressed;
    }

    static public byte[] gzipDecompress(byte[] compressed) throws IOException {
        final int BUFFER_SIZE = 8192;

        ByteArrayInputStream is = new ByteArrayInputStream(compressed);

        // For a ByteArrayInputStream, available() is the remaining byte count, so a 300-byte input
        // gets a 300-byte buffer rather than 8192. An empty array gives size 0, which
        // GZIPInputStream rejects with IllegalArgumentException.
        int bufferSize = Math.min(BUFFER_SIZE, is.available());

        GZIPInputStream gis = new GZIPInputStream(is, bufferSize);
        ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
        byte[] data = new byte[bufferSize];
        int bytesRead;
        while ((bytesRead = gis.read(data)) != -1) {
            decompressed.write(data, 0, bytesRead);
        }
        gis.close();
        is.close();

        // The bytes are kept whole, so a character split between two reads is not broken; the
        // new String in getJson decodes them with the platform default charset.
        return decompressed.toByteArray();
    }

    /**
     * Reads the whole file through FileReader, which decodes with the platform default charset, in
     * chunks of up to 1024 chars.
     */
    public static String readFileAsString(String filePath) throws java.io.IOException {
        StringBuffer fileData = new StringBuffer();
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        char[] buf = new char[1024];
        int numRead=0;
        while((numRead=reader.read(buf)) != -1){
            fileData.append(buf, 0, numRead);
        }
        reader.close();
        return fileData.toString();
    }

    /**
     * Worked example with 5 font strokes: 5 tries gives 3 stars, 6 or 7 give 2, 8 to 10 give 1,
     * and 11 or more give 0. Fewer tries than font strokes, or zero font strokes, also give 0.
     */
    static public int computeScore(int numPenStrokeTries, int numFontStrokes, boolean guidanceUsed) {
        int score = 0;

        // Rules for scoring:
        // (1) You get 3-stars if your stroke count is the minimum
        // (2) If you use guide overlays, your score is capped at 2 stars.

        // score can be 0: didn't complete the level, or more than twice the optimal number of stroke tries
        // score can be 1: complete the level in at most twice the optimal number of stroke tries
        // score can be 2: complete the level in 1.33 the optimal number of stroke tries (NOTE:  round up)
        // score can be 3: complete level with optimal number of stroke tries

        if (numFontStrokes != 0 && numPenStrokeTries >= numFontStrokes) {
            if (numPenStrokeTries <= numFontStrokes * 2) score = 1;

            // m is the strokes plus a third of them rounded up; for 3 strokes m = 3 + 1 = 4, for 5
            // strokes m = 5 + 2 = 7.
            int m = numFontStrokes + (int)Math.ceil(numFontStrokes / 3.0f);
            if (numPenStrokeTries <= m) score = 2;

            if (numPenStrokeTries == numFontStrokes) score = 3;

            if (guidanceUsed) score = Math.min(2, score);
        }

        return score;
    }

    /**
     * index must be a valid position in fontStrokes; a null list returns null. The fallback scan
     * runs from the last font stroke down to index inclusive. If no stroke passes, the last stroke
     * graded is the one at index, so the returned grade and grade points again describe that
     * stroke.
     */
    public static PenStroke gradeStroke(List<FontStroke> fontStrokes, int index, PenStroke penStroke, float fontScale) {
        PenStroke penStrokeGraded = null;

        if (fontStrokes != null) {
            // first try matching with the appropriate stroke index
            FontStroke fontStroke = fontStrokes.get(index);
            penStrokeGraded = gradeStroke(fontStroke, penStroke, fontScale);

            if (penStrokeGraded.grade == PenStroke.Grade.NOT_ENOUGH_COVERAGE) {
                // match the pen stroke with the other remaining font strokes, in reverse order, to see if the user drew a different stroke
                for (int i = fontStrokes.size() - 1 ; i >= index ; i--) {
                    fontStroke = fontStrokes.get(i);
                    penStrokeGraded = gradeStroke(fontStroke, penStroke, fontScale);
                    if (penStrokeGraded.grade == PenStroke.Grade.PASS) {
                        penStrokeGraded.grade = PenStroke.Grade.WRONG_STROKE;
                        break;              // we've succeeded to find a pass, so no need to continue looking
                    }
                }
            }
        }

        return penStrokeGraded;
    }

    /**
     * Grades in place and returns the same penStroke. On low coverage it regrades with the spots
     * reversed, then restores their order. It reports WRONG_DIRECTION if the reversed stroke
     * passes, or if the forward pass matched nothing and the reversed pass matched something.
     */
    public static PenStroke gradeStroke(FontStroke fontStroke, PenStroke penStroke, float fontScale) {
        gradeStrokeHelper(fontStroke, penStroke, fontScale);

        if (penStroke.grade == PenStroke.Grade.NOT_ENOUGH_COVERAGE) {
            // try reverse direction
            float coverage = penStroke.coverage;
            Collections.reverse(penStroke.spots);
            gradeStrokeHelper(fontStroke, penStroke, fontScale);
            Collections.reverse(penStroke.spots);

            if (penStroke.grade == PenStroke.Grade.PASS || (coverage == 0 && penStroke.coverage > 0)) {
                penStroke.grade = PenStroke.Grade.WRONG_DIRECTION;
            } else {
                // grade again, but use the original pen stroke, so the spots are accurate
                gradeStrokeHelper(fontStroke, penStroke, fontScale);
            }

        }

        return penStroke;
    }

    private static void gradeStrokeHelper(FontStroke fontStroke, PenStroke penStroke, float fontScale) {
        if (fontStroke != null && penStroke != null) {
            // Fewer than two spots, or spots all at one point, give 0. The block is then skipped
            // and the pen stroke keeps whatever grade, coverage and excess it had before.
            float penStrokeAverageDistance = getPenStrokeAverageDistance(penStroke);

            if (penStrokeAverageDistance != 0.0f) {
                float fontLength = 0.0f;
                for (FontPolygon polygon : fontStroke.polygons) {
                    // Grade points are rebuilt on every call at the pen's own sample spacing, so
                    // the pen segments and the grade points have a similar resolution.
                    initGradePoints(polygon, penStrokeAverageDistance);
                    fontLength += polygon.length;
                }

                penStroke.coverage = getCoverage(fontStroke, penStroke, fontScale);
                penStroke.excess = getExcess(fontStroke, penStroke, fontScale);

                // give leniency for short font strokes
                boolean shortStroke = (fontLength <= GRADING_SHORT_THRESHOLD);
                float minimumCoverage = (shortStroke) ? GRADING_MINIMUM_COVERAGE_SHORT : GRADING_MINIMUM_COVERAGE;
                float maximumExcess = (shortStroke) ? GRADING_MAXIMUM_EXCESS_SHORT : GRADING_MAXIMUM_EXCESS;

                penStroke.grade = PenStroke.Grade.PASS;
                if (penStroke.coverage < minimumCoverage) {
                    penStroke.grade = PenStroke.Grade.NOT_ENOUGH_COVERAGE;
                } else if (penStroke.excess > maximumExcess) {
                    penStroke.grade = PenStroke.Grade.TOO_LONG;
                }
            }
        }
    }

    /**
     * Each grade point counts once, at the first pen segment that matches it, and is flagged
     * covered. Example: 8 of 10 grade points matched gives 0.8.
     */
    private static float getCoverage(FontStroke fontStroke, PenStroke penStroke, float fontScale) {
        int totalFontGradePoints = 0;
        int coveredFontGradePoints = 0;

        for (FontPolygon polygon : fontStroke.polygons) {
            for (FontGradePoint fontGradePoint : polygon.gradePoints) {
                totalFontGradePoints++;
                for (int i = 1; i < penStroke.spots.size(); i++) {
                    PenSpot s1 = penStroke.spots.get(i);
                    PenSpot s0 = penStroke.spots.get(i - 1);
                    if (isMatching(fontGradePoint, s0, s1, fontScale)) {
                        coveredFontGradePoints++;
                        fontGradePoint.covered = true;
                        break;
                    }
                }
            }
        }

        return ((float)coveredFontGradePoints) / ((float)totalFontGradePoints);
    }

    /**
     * A pen segment counts as used when its end spot matches a grade point, and that spot is
     * flagged covered. Example: 150 of 200 pen units used gives an excess of 0.25.
     */
    private static float getExcess(FontStroke fontStroke, PenStroke penStroke , float fontScale) {
        double totalPenStrokeDistance = 0;
        double usedPenStrokeDistance = 0;
        for (int i = 1; i < penStroke.spots.size(); i++) {
            PenSpot s1 = penStroke.spots.get(i);
            PenSpot s0 = penStroke.spots.get(i - 1);
            double dx = s1.x - s0.x;
            double dy = s1.y - s0.y;
            double distance = Math.sqrt(dx * dx + dy * dy);
            totalPenStrokeDistance += distance;
            for (FontPolygon polygon : fontStroke.polygons) {
                for (FontGradePoint fontGradePoint : polygon.gradePoints) {
                    if (isMatching(fontGradePoint, s0, s1, fontScale)) {
                        usedPenStrokeDistance += distance;
                        s1.covered = true;
                        break;
                    }
                }
            }
        }

        return (float)((totalPenStrokeDistance - usedPenStrokeDistance) / totalPenStrokeDistance);
    }

    /**
     * Example: spots (0,0), (3,4), (6,8) give segment lengths 5 and 5, so the average is 10 / 2 =
     * 5.
     */
    private static float getPenStrokeAverageDistance(PenStroke penStroke) {
        float averageDistance = 0.0f;

        int n = penStroke.spots.size();
        if (n > 1) {
            float distance = 0.0f;
            for (int i = 1; i < n; i++) {
                PenSpot s1 = penStroke.spots.get(i);
                PenSpot s0 = penStroke.spots.get(i - 1);
                distance += Math.sqrt((s1.x - s0.x) * (s1.x - s0.x) + (s1.y - s0.y) * (s1.y - s0.y));
            }
            averageDistance = distance / (n - 1);
        }

        return averageDistance;
    }

    /**
     * Only the end spot s1 is tested for distance, while the direction comes from the whole
     * segment s0 to s1. At fontScale 2 the squared allowance grows to 800 * 4 = 3200.
     */
    private static boolean isMatching(FontGradePoint fontGradePoint, PenSpot s0, PenSpot s1, float fontScale) {
        boolean matching = false;

        float distanceSquared = fontGradePoint.distanceSquared(s1.x, s1.y);
        if (!(distanceSquared > GRADING_DISTANCE_SQUARED_ALLOWANCE * fontScale * fontScale)) {
            double penAngle = Math.atan2(s1.y - s0.y, s1.x - s0.x);
            // The tolerance of 0.3 radians is about 17 degrees. A reversed stroke points about pi
            // away, so it fails here. The difference is taken the short way round, so angles on
            // either side of plus/minus pi stay close.
            double angleDifference = Math.abs(penAngle - fontGradePoint.angle);
            if (!(Math.min(angleDifference, 2 * Math.PI - angleDifference) > StrokeUtil.GRADING_ANGLE_ALLOWANCE)) {
                matching = true;
            }
        }

        return matching;
    }

    public static void initGradePoints(FontPolygon polygon, float penStrokeAverageDistance) {
        // Uses the threshold 1.0, so the pruning step never runs through this entry point.
        initGradePoints(polygon, penStrokeAverageDistance, GRADE_POINT_THRESHOLD);
    }

    /**
     * Vertex t values parametrise the outline. At each sampled t, every vertex above t whose
     * neighbour lies below t gives a crossing on the edge between them: the previous neighbour
     * fills side 1 and the next fills side 2. Later vertices overwrite earlier crossings. The
     * midpoint of the two sides lies on the stroke's centre line. The first grade point gets no
     * angle or distance, because it has no predecessor.
     */
    private static void initGradePoints(FontPolygon polygon, float penStrokeAverageDistance, double thresholdScalingFactor) {
        polygon.gradePoints = new ArrayList<FontGradePoint>();
        int n = polygon.vertices.size();
        float maxt = -1.0f;

        for (int i = 0 ; i < n; i++) {
            FontVertex vertex1 = polygon.vertices.get(i);
            if (vertex1.t > maxt) {
                maxt = vertex1.t;
            }
        }

        float length = 0.0f;
        FontVertex interpolated = new FontVertex(0.0f, 0.0f);

        // The step must be positive, or t never grows and the loop does not end; gradeStrokeHelper
        // passes only a nonzero average. Example: a step of 5 with maxt 100 samples t = 0, 5, and
        // so on up to at most 100.
        for (float t = 0.0f ; t <= maxt ; t += penStrokeAverageDistance) {
            // create horizontal line at t, then find point intersecting polygon, then interpolate in curve
            float x1 = -1.0f;
            float y1 = -1.0f;
            float x2 = -1.0f;
            float y2 = -1.0f;

            for (int i = 0 ; i < n ; i++) {
                FontVertex vertex0 = polygon.vertices.get((i - 1 + n) % n);
                FontVertex vertex1 = polygon.vertices.get(i);
                FontVertex vertex2 = polygon.vertices.get((i + 1) % n);

                if (vertex1.t <= t) {
                    continue;
                }

                // The edge runs from vertex0 up to vertex1, so vertex1 holds the command and
                // control point.
                if (vertex0.t < t) {
                    interpolate(vertex0, vertex1, false, t, interpolated);
                    x1 = interpolated.x;
                    y1 = interpolated.y;
                }
                if (vertex2.t < t) {
                    // The edge from vertex1 to vertex2 is walked backwards from vertex2. Passing
                    // true makes interpolate read the command and control from vertex2, the vertex
                    // that ends that edge.
                    interpolate(vertex2, vertex1, true, t, interpolated);
                    x2 = interpolated.x;
                    y2 = interpolated.y;
                }
            }

            // Both sides are needed; without them no midpoint and no grade point exist for this t.
            if (x1 != -1.0f && x2 != -1.0f) {    // skip if no intersection was found
                FontGradePoint polygonGradePoint = new FontGradePoint();
                polygonGradePoint.x = (x1 + x2) / 2;
                polygonGradePoint.y = (y1 + y2) / 2;

                // update length
                if (polygon.gradePoints.size() > 0) {
                    FontGradePoint previousPolygonGradePoint = polygon.gradePoints.get(polygon.gradePoints.size() - 1);
                    polygonGradePoint.angle = Math.atan2(polygonGradePoint.y - previousPolygonGradePoint.y, polygonGradePoint.x - previousPolygonGradePoint.x);

                    double interpolatedDistance = polygonGradePoint.distance(previousPolygonGradePoint);
                    length += interpolatedDistance;

                    polygonGradePoint.distance = interpolatedDistance;
                    polygonGradePoint.cumulativeDistance = length;
                }
                polygon.gradePoints.add(polygonGradePoint);
            }
        }

        // if threshold is not default (1.0), then hone down grade point count dynamically
        if (thresholdScalingFactor != 1.0) {
            // Example: length 90 over 10 vertices gives 90 / 9 = 10, and a factor of 1.5 gives 15.
            // Grade points more than 15 from their predecessor are removed, and their distance is
            // taken off length.
            double threshold = length / (n - 1);
            threshold *= thresholdScalingFactor;
            for (int i = polygon.gradePoints.size() - 1 ; i >= 0 ; i--) {
                FontGradePoint fontGradePoint = polygon.gradePoints.get(i);
                if (fontGradePoint.distance > threshold) {
                    length -= fontGradePoint.distance;
                    polygon.gradePoints.remove(i);
                }
            }
        }

        polygon.length = length;
    }

    /**
     * Sums trapezoids between consecutive vertices, skipping edges that end on a 'Z' vertex. No
     * closing edge is added, and control points are ignored. Example: (0,0), (1,0), (1,1), (0,1)
     * sum to -2 and give -1; the sign follows the vertex order.
     */
    public static double getArea(FontPolygon polygon) {
        // compute approx area under polygon

        double area = 0.0;

        if (polygon != null) {
            for (int i = 0 ; i < polygon.vertices.size() - 1 ; i++) {
                FontVertex v0 = polygon.vertices.get(i);
                FontVertex v1 = polygon.vertices.get(i + 1);
                if (v1.command != 'Z') {
                    area += (v1.x - v0.x) * (v1.y + v0.y);
                }
            }
            area = area / 2;
        }

        return area;
    }

    public static void interpolate(FontVertex vertex0, FontVertex vertex1, boolean controlIsFirstPoint, float t, FontVertex interpolated) {
        // The command belongs to the vertex that ends the edge: vertex1 normally, or vertex0 when
        // the edge is walked backwards.
        char command = (controlIsFirstPoint) ? vertex0.command : vertex1.command;
        if (command == 'Q') {
            interpolateBezier(vertex0, vertex1, controlIsFirstPoint, t, interpolated);
        } else {
            interpolateLinear(vertex0, vertex1, t, interpolated);
        }
    }

    /**
     * Scales the spots in place, so scaling twice by 2 gives a total factor of 4.
     */
    public static void scalePenStrokes(List<PenStroke> penStrokes, float scale) {
        if (penStrokes != null) {
            for (PenStroke penStroke : penStrokes) {
                for (PenSpot penSpot : penStroke.spots) {
                    penSpot.x *= scale;
                    penSpot.y *= scale;
                }
            }
        }
    }

    private static void interpolateLinear(FontVertex vertex0, FontVertex vertex1, float t, FontVertex interpolated) {
        // Callers keep vertex0.t < t < vertex1.t, so the denominator is positive and the fraction
        // lies strictly between 0 and 1. Example: t values 0 and 10 with x values 0 and 20, at t =
        // 5, give 0.5 and x = 10.
        float interpolationPoint = (t - vertex0.t) / (vertex1.t - vertex0.t);
        interpolated.x = vertex0.x + (vertex1.x - vertex0.x) * interpolationPoint;
        interpolated.y = vertex0.y + (vertex1.y - vertex0.y) * interpolationPoint;
        interpolated.command = 'L';
    }

    private static void interpolateBezier(FontVertex vertex0, FontVertex vertex1, boolean controlIsFirstPoint, float t, FontVertex interpolated) {          // bezier quadratic curve with 3 points
        // The t fraction is used directly as the curve parameter, so equal steps in t need not be
        // equal distances along the curve.
        float interpolationPoint = (t - vertex0.t) / (vertex1.t - vertex0.t);
        interpolateBezierHelper(vertex0, vertex1, controlIsFirstPoint, interpolationPoint, interpolated);
    }

    private static void interpolateBezierHelper(FontVertex vertex0, FontVertex vertex1, boolean controlIsFirstPoint, float interpolationPoint, FontVertex interpolated) {
        float controlX = (controlIsFirstPoint) ? vertex0.controlX : vertex1.controlX;
        float controlY = (controlIsFirstPoint) ? vertex0.controlY : vertex1.controlY;

        // using formula
        // B(t) = (1-t)((1-t)P0+tP1) + t((1-t)P1+tP2), 0 < t < 1
        float p01x = vertex0.x + (controlX - vertex0.x) * interpolationPoint;
        float p01y = vertex0.y + (controlY - vertex0.y) * interpolationPoint;
        float p12x = controlX + (vertex1.x - controlX) * interpolationPoint;
        float p12y = controlY + (vertex1.y - controlY) * interpolationPoint;

        interpolated.x = p01x + (p12x - p01x) * interpolationPoint;
        interpolated.y = p01y + (p12y - p01y) * interpolationPoint;
        // p01 is the control point of the sub-curve from vertex0 to the interpolated point, so the
        // result is itself a valid 'Q' vertex.
        interpolated.controlX = p01x;
        interpolated.controlY = p01y;
        interpolated.command = 'Q';
    }
}
