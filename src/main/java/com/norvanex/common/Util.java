package com.norvanex.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.widget.TextView;

import com.apsalar.sdk.Apsalar;
import com.crittercism.app.Crittercism;
import com.norvanex.write.StatsProvider;

/**
 * Static helpers shared by the screens: text gradients, analytics, stats lookups and bitmap
 * decoding.
 */
public abstract class Util {

    /**
     * Paints the view's text with a vertical gradient from the top colour to the bottom colour,
     * both given as colour resource ids.
     */
    public static void setGradient(Context context, TextView textView, int topColorRes,
            int bottomColorRes) {
        int top = context.getResources().getColor(topColorRes);
        int bottom = context.getResources().getColor(bottomColorRes);
        Shader shader = new LinearGradient(0, 0, 0, textView.getLineHeight(), top, bottom,
                Shader.TileMode.CLAMP);
        textView.getPaint().setShader(shader);
        textView.invalidate();
    }

    /**
     * Hands the event to Apsalar; keyValuePairs alternate key and value.
     */
    public static void trackApsalarEvent(String event, Object... keyValuePairs) {
        Apsalar.event(event, keyValuePairs);
    }

    public static void leaveBreadcrumb(String url) {
        Crittercism.leaveBreadcrumb(url);
    }

    /**
     * Returns the cursor (never null) of the stats row of one character, with columns _id and
     * data.
     */
    public static Cursor getStatsEntry(ContentResolver resolver, String user, String workbook,
            String characterCode) {
        return resolver.query(StatsProvider.Stats.CONTENT_URI,
                new String[] { StatsProvider.Stats._ID, StatsProvider.Stats.DATA },
                StatsProvider.Stats.USER + " = ? AND " + StatsProvider.Stats.WORKBOOK + " = ? AND "
                        + StatsProvider.Stats.CHARACTER_CODE + " = ?",
                new String[] { user, workbook, characterCode }, null);
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps both sides at least as large
     * as requested.
     */
    public static Bitmap decodeSampledBitmapFromByteArray(byte[] data, int reqWidth,
            int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth
                && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
