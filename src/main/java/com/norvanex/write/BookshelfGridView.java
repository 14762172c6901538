/*
 * Draws a bookshelf backdrop behind the grid's items: a tiled wood panel, then rows of shelves,
 * each made of a left end, repeated shelf tiles and a right end. init decodes the four bitmaps
 * once and records their sizes and the three shelf offsets, which dispatchDraw uses on every
 * frame. The backdrop is anchored to the top of the first visible child, so it moves as the grid
 * scrolls, and the children are drawn last, on top of it.
 */
package com.norvanex.write;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class BookshelfGridView extends GridView {
    private Bitmap mWoodPanelImage;
    private Bitmap mLeftImage;
    private Bitmap mRightImage;
    private Bitmap mShelfImage;

    private int mShelfHeight;
    private int mLeftWidth;
    private int mTileWidth;
    private int mRightWidth;

    private int mWoodPanelHeight;
    private int mWoodPanelWidth;

    /**
     * Vertical offsets within one shelf row; a plank is drawn at each one, so every row holds
     * three planks.
     */
    private int[] mShelfOffsets;

    public BookshelfGridView(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);
        init();
    }

    public BookshelfGridView(Context context, AttributeSet attributes) {
        super(context, attributes);
        init();
    }

    public BookshelfGridView(Context context) {
        super(context);
        init();
    }

    private void init() {
        final Context context = getContext();
        final Resources resources = context.getResources();

        mWoodPanelImage = BitmapFactory.decodeResource(resources, R.drawable.wood_panel_light);
        mLeftImage = BitmapFactory.decodeResource(resources, R.drawable.bookshelf_left);
        mShelfImage = BitmapFactory.decodeResource(resources, R.drawable.shelf);
        mRightImage = BitmapFactory.decodeResource(resources, R.drawable.bookshelf_right);

        mWoodPanelHeight = mWoodPanelImage.getHeight();
        mWoodPanelWidth = mWoodPanelImage.getWidth();
        // The left end image's height sets the height of one shelf row.
        mShelfHeight = mLeftImage.getHeight();
        mLeftWidth = mLeftImage.getWidth();
        mTileWidth = mShelfImage.getWidth();
        mRightWidth = mRightImage.getWidth();

        mShelfOffsets = new int[] {
        	resources.getDimensionPixelSize(R.dimen.bookshelf_offset0),
        	resources.getDimensionPixelSize(R.dimen.bookshelf_offset1),
        	resources.getDimensionPixelSize(R.dimen.bookshelf_offset2),
        };

        // Draws the scrollbars over the content, outside the padding.
        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // For example, if the first child is scrolled 40 px above the top edge, top is -40 and the
        // backdrop moves up with it. If the child sits 10 px down because of padding, top stays 0.
        final int firstChildTop = getChildCount() > 0 ? getChildAt(0).getTop() : 0;
        // The background scrolls with the first child; Math.min() keeps the top from going
        // below 0 so the background always covers the top edge.
        int top = Math.min(0, firstChildTop);

        final int width = getWidth();
        final int height = getHeight();

        // Draws the wood panel.
        int y = top;
        while (y < height) {
            // Panel tiles start to the right of the left end, which covers the area from x 0.
            int x = mLeftWidth;
            while (x < width) {
                canvas.drawBitmap(mWoodPanelImage, x, y, null);
                x += mWoodPanelWidth;
            }
            y += mWoodPanelHeight;
        }

        // Draws the shelves.
        y = top;
        while (y < height) {
            // Draws the left part
            canvas.drawBitmap(mLeftImage, 0, y, null);
            final int rightX = width - mRightWidth;
            // The shelf tiles are clipped to the area between the left and right parts.
            canvas.save();
            // save and restore limit this clip to the shelf tiles, so neither the right end nor
            // the grid's children are clipped.
            canvas.clipRect(mLeftWidth, 0, rightX, height);
            int x = mLeftWidth; // The tiles' starting drawing position
            while (x < width) {
                for (int shelfOffset : mShelfOffsets) {
                    canvas.drawBitmap(mShelfImage, x, y + shelfOffset, null);
                }
                x += mTileWidth;
            }
            canvas.restore();
            // Draws the right part
            canvas.drawBitmap(mRightImage, rightX, y, null);
            y += mShelfHeight;
        }

        // Calling super last draws the children over the backdrop.
        super.dispatchDraw(canvas);
    }
}
