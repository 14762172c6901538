/*
 * Binds workbook entries to shelf item views, giving each a title, a cover colour chosen by serial
 * number, a summary, a price tag and an icon. getView reuses recycled views through a ViewHolder
 * kept in the view's tag. When the icon is not in the application's bitmap cache, getView starts a
 * LoadWorkbookIconTask. That task reads the PNG from assets off the main thread, scales it to the
 * shelf size, caches it by workbook name, and then calls setIconBitmap, which shows the icon in
 * place of the summary. Each holder keeps its running task so that a reused view can cancel a load
 * started for an earlier item.
 */
package com.norvanex.write;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvanex.common.Constants;
import com.norvanex.common.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class BookshelfAdapter extends ArrayAdapter<WorkbookData> {
    /**
     * The constructor casts the given Context to this type, so callers must pass the
     * MonkeyWriteApplication itself rather than an Activity.
     */
    private MonkeyWriteApplication mApplication;
    private int[] mWorkbookCovers;
    private LayoutInflater mInflater;
    private int mItemLayoutId;
    /**
     * Edge length in pixels of the square icon; both decoding and downscaling aim at this size.
     */
    private int mWorkbookSize;

    public BookshelfAdapter(Context context, int layoutId, List<WorkbookData> workbooks) {
        super(context, android.R.layout.simple_list_item_1, workbooks);
        mApplication = (MonkeyWriteApplication) context;
        mInflater = LayoutInflater.from(getContext());
        mItemLayoutId = layoutId;
        mWorkbookSize = context.getResources().getDimensionPixelSize(R.dimen.workbook_on_shelf_size);
        // There are 11 workbook covers; they are picked by the workbook's serial number.
        mWorkbookCovers = new int[] {
            R.drawable.workbook_cover_red,
            R.drawable.workbook_cover_yellow,
            R.drawable.workbook_cover_olive,
            R.drawable.workbook_cover_red,
            R.drawable.workbook_cover_olive,
            R.drawable.workbook_cover_yellow,
            R.drawable.workbook_cover_red,
            R.drawable.workbook_cover_red,
            R.drawable.workbook_cover_olive,
            R.drawable.workbook_cover_yellow,
            R.drawable.workbook_cover_olive
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	if (convertView == null) {
            convertView = mInflater.inflate(mItemLayoutId, null);
    	}
    	
    	ViewHolder holder = (ViewHolder) convertView.getTag();
    	
    	if (holder == null) {
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            setTitleStyle(holder.title);
            holder.cover = convertView.findViewById(R.id.workbook_cover);
            holder.summary = (TextView) convertView.findViewById(R.id.summary);
            holder.summary.setTypeface(mApplication.getTypeface());
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.priceTag = convertView.findViewById(R.id.price_tag);
            holder.price = (TextView) convertView.findViewById(R.id.price);
            convertView.setTag(holder);
    	}

        final WorkbookData workbook = getItem(position);

        holder.title.setText(workbook.title);
        // Serial numbers start at 1 and wrap around the cover table: serial 1 gives index 0,
        // serial 12 gives 11 % 11 = 0 again, and a serial of 0 or below is clamped to index 0.
        int index = Math.max(0, workbook.serialNumber - 1) % mWorkbookCovers.length;
        holder.cover.setBackgroundResource(mWorkbookCovers[index]);
        holder.summary.setText(workbook.summary);

        // Unsets icon; otherwise, old icons might temporarily appear when converView is reused.
        holder.icon.setVisibility(View.GONE);
        holder.summary.setVisibility(View.VISIBLE);

        // A reused view may still have a load running for the item it showed before. Cancelling it
        // means its onPostExecute never runs, so it cannot put the wrong icon on this item.
        if (holder.task != null) {
        	holder.task.cancel(true);
        }
        
        boolean installed = mApplication.getBookshelf().isWorkbookInstalled(workbook);

        // The cache is keyed by workbook name, the same key that downscaleAndCacheBitmap stores
        // under.
        final Bitmap bitmap = mApplication.getBitmapCache().get(workbook.name);
        if (bitmap == null) {
            new LoadWorkbookIconTask(convertView).execute(workbook);
        } else {
            setIconBitmap(convertView, bitmap);
        }
        
        // The price tag is shown only for workbooks that are not yet installed.
        holder.priceTag.setVisibility(installed ? View.GONE : View.VISIBLE);
        holder.price.setText(mApplication.getBookshelf().getWorkbookPrice(workbook.name));

        return convertView;
    }
    
    private void setTitleStyle(TextView title) {
        title.setTypeface(mApplication.getTypeface());
        Util.setGradient(mApplication, title, R.color.bookshelf_item_title_top,
        	R.color.bookshelf_item_title_bottom);
    }
    
    /**
     * Loads one workbook's icon in the background and applies it to the view given to the
     * constructor.
     */
    private class LoadWorkbookIconTask extends AsyncTask<WorkbookData, Void, Bitmap> {
    	private View mTarget;

        // Registers this task in the target's holder so it can be cancelled when the view is
        // reused. The bitmap itself is decoded later in doInBackground().
        public LoadWorkbookIconTask(View target) {
        	mTarget = target;
        	final ViewHolder holder = (ViewHolder) target.getTag();
        	holder.task = this;
        }

        @Override
        protected Bitmap doInBackground(WorkbookData... params) {
            WorkbookData workbook = params[0];
            AssetManager assets = getContext().getAssets();
            Bitmap bitmap = null;
            try {
                InputStream in = assets.open("icons/" + workbook.name + ".png");
                byte[] buffer = new byte[in.available()];
                in.read(buffer);
                in.close();
                // The image is first decoded with sampling near the shelf size to limit memory,
                // then scaled to exactly that size.
                bitmap = Util.decodeSampledBitmapFromByteArray(buffer, mWorkbookSize, mWorkbookSize);
                bitmap = downscaleAndCacheBitmap(workbook.name, bitmap);
            } catch (IOException exception) {
            	// The icon for the workbook is not found. No icon will be set for the workbook.
            	Log.v(Constants.TAG, Log.getStackTraceString(exception));
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap, which comes from a missing icon asset, leaves the summary shown.
            setIconBitmap(mTarget, bitmap);
        }
    }
    
    // Downscale the bitmap if neccesary. Then cache the downscaled bitmap for later use.
    private Bitmap downscaleAndCacheBitmap(String name, Bitmap bitmap) {
        // The icon of a workbook is not necessarily as wide as defined in the layout.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, mWorkbookSize, mWorkbookSize, false);
        mApplication.getBitmapCache().put(name, scaledBitmap);
        // When the icon already has the target size, createScaledBitmap returns the same object,
        // which is now cached, so it must not be recycled. Only a separate source copy is freed.
        if (bitmap != scaledBitmap) {
        	bitmap.recycle();
        }
        return scaledBitmap;
    }
    
    // Sets the icon using the given bitmap, and then updates visibilities of views.
    // This can also handle the case when the bitmap is null. It will do nothing in that case.
    private void  setIconBitmap(View container, Bitmap bitmap) {
    	// Called from getView for cached icons and from onPostExecute after a load; getView has
    	// already reset the icon to hidden and the summary to visible.
    	if (bitmap != null) {
            final ViewHolder holder = (ViewHolder) container.getTag();
            holder.icon.setImageBitmap(bitmap);
            holder.icon.setVisibility(View.VISIBLE);
            holder.summary.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Holds the child views found once per inflated item view, plus the icon load most recently
     * started for that view.
     */
    private class ViewHolder {
    	public TextView title;
    	public View cover;
    	public TextView summary;
    	public ImageView icon;
    	public View priceTag;
    	public TextView price;
    	public AsyncTask task;
    }
}
