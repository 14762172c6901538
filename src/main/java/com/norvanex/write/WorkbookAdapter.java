/*
 * Binds a list of character strings to rows that show each character's font bitmap, a lock overlay
 * and up to three stars, all taken from the application's per-character data. getView reuses rows
 * through a ViewHolder kept in each view's tag. If the shared bitmap cache has the character's
 * bitmap, it is shown at once; otherwise a LoadFontTask renders it off the main thread while a
 * loading view is shown. Each holder records its latest task, so a recycled row only accepts the
 * bitmap of the character it now shows.
 */
package com.norvanex.write;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

public class WorkbookAdapter extends ArrayAdapter<String> {
    private int mItemLayoutId;
    private LayoutInflater mInflater;
    private MonkeyWriteApplication mApplication;

    /**
     * The context must be an Activity whose getApplication() is a MonkeyWriteApplication, or the
     * casts throw ClassCastException. Rows are inflated from itemLayoutId in getView.
     */
    public WorkbookAdapter(Context context, int itemLayoutId, List<String> characters) {
        super(context, android.R.layout.simple_list_item_1, characters);
        Activity activity = (Activity) context;
        mApplication = (MonkeyWriteApplication) activity.getApplication();
        mInflater = LayoutInflater.from(context);
        mItemLayoutId = itemLayoutId;
    }

    /**
     * Locked characters report as disabled, so the list does not treat a tap on them as an item
     * click.
     */
    @Override
    public boolean isEnabled(int position) {
        final String currentCharacter = getItem(position);
        CharacterData characterData =
                mApplication.getCharacter(currentCharacter);
        return !characterData.locked;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView;
        if (convertView == null) {
            itemView = mInflater.inflate(mItemLayoutId, null);
        } else {
            itemView = convertView;
        }

        // A newly inflated view has no tag, so its holder is built once here. A recycled view
        // brings its holder, its child views and its last task with it.
        ViewHolder viewHolder = (ViewHolder) itemView.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.fontView = (ImageView) itemView.findViewById(R.id.character);
            viewHolder.loadingView = itemView.findViewById(R.id.loading);
            viewHolder.overlayView = itemView.findViewById(R.id.locked_overlay);
            viewHolder.lockView = itemView.findViewById(R.id.lock_icon);
            viewHolder.starOne = (ImageView) itemView.findViewById(R.id.star1);
            viewHolder.starTwo = (ImageView) itemView.findViewById(R.id.star2);
            viewHolder.starThree = (ImageView) itemView.findViewById(R.id.star3);
            itemView.setTag(viewHolder);
        }

        // Cancel previous task, if any
        if (viewHolder.task != null) {
            // With cancel(false) a running load is not interrupted, but a cancelled AsyncTask runs
            // onCancelled instead of onPostExecute, so the old result never reaches this row.
            viewHolder.task.cancel(false);
        }

        final String currentCharacter = getItem(position);
        CharacterData characterData =
                mApplication.getCharacter(currentCharacter);

        viewHolder.lockView.setVisibility(
                characterData.locked ? View.VISIBLE : View.GONE);
        viewHolder.overlayView.setVisibility(
                characterData.locked ? View.VISIBLE : View.INVISIBLE);

        // The cache is keyed by the character string. On a miss, the image stays hidden and the
        // loading view shows until LoadFontTask delivers the bitmap.
        Bitmap bitmap = mApplication.getBitmapCache().get(currentCharacter);
        if (bitmap == null) {
            LoadFontTask task = new LoadFontTask(itemView);
            viewHolder.fontView.setVisibility(View.INVISIBLE);
            viewHolder.loadingView.setVisibility(View.VISIBLE);
            task.execute(currentCharacter);
        } else {
            viewHolder.fontView.setImageBitmap(bitmap);
            viewHolder.fontView.setVisibility(View.VISIBLE);
            viewHolder.loadingView.setVisibility(View.INVISIBLE);
        }

        // Stars fill in order by score: a score of 2 lights starOne and starTwo and leaves
        // starThree dark, and a score of 0 or less leaves all three dark.
        viewHolder.starOne.setImageResource(
                characterData.score >= 1 ? R.drawable.star : R.drawable.star_dark);
        viewHolder.starTwo.setImageResource(
                characterData.score >= 2 ? R.drawable.star : R.drawable.star_dark);
        viewHolder.starThree.setImageResource(
                characterData.score >= 3 ? R.drawable.star : R.drawable.star_dark);

        return itemView;
    }

    private class LoadFontTask extends AsyncTask<String, Void, Bitmap> {
        private final View mTarget;
        private String mKey;

        public LoadFontTask(View target) {
            mTarget = target;
        }

        /**
         * Runs on the calling thread inside execute(), before the background work starts, so the
         * holder names this task as current before getView returns.
         */
        @Override
        protected void onPreExecute() {
            ViewHolder viewHolder = (ViewHolder) mTarget.getTag();
            viewHolder.task = this;
            mTarget.setTag(viewHolder);
        }

        @Override
        protected Bitmap doInBackground(String... keys) {
            mKey = keys[0];
            return mApplication.loadFontBitmap(getContext(), mKey);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            ViewHolder viewHolder = (ViewHolder) mTarget.getTag();
            // If the row was rebound since this task started, its holder names a newer task, and
            // this result is dropped without touching the views or the cache.
            if (viewHolder.task == this) {
                viewHolder.fontView.setImageBitmap(result);
                viewHolder.fontView.setVisibility(View.VISIBLE);
                viewHolder.loadingView.setVisibility(View.INVISIBLE);
                mApplication.getBitmapCache().put(mKey, result);
            }
        }
    }

    private class ViewHolder {
        public ImageView fontView;
        public View loadingView;
        public View overlayView;
        public View lockView;
        public ImageView starOne;
        public ImageView starTwo;
        public ImageView starThree;
        public LoadFontTask task;
    }
}
