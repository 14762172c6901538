package com.norvanex.write;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import com.norvanex.common.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Workbooks are sold in the "bookshelf".
 */
public abstract class BaseBookshelf {

    protected final MonkeyWriteApplication mApplication;

    /**
     * The sorted list of workbooks.
     */
    protected final List<WorkbookData> mWorkbooks = new ArrayList<>();

    /**
     * Maps the name of a workbook to its index in mWorkbooks.  Doesn't include the website's URL. */
    private final HashMap<String, Integer> mWorkbookIndex = new HashMap<>();

    public BaseBookshelf(MonkeyWriteApplication application) {
        mApplication = application;

        // The list is filled here, before any subclass constructor body runs, so subclass state is
        // not yet available during loading.
        init();
    }

    private ArrayList<BookstoreUpdatedListener> mBookstoreUpdatedListeners = new ArrayList<>();

    public interface BookstoreUpdatedListener{
        public void onBookstoreUpdated(boolean success);
    }

    /**
     * Tell all the listeners that the bookstore was updated.
     */
    protected void notifyListeners() {

        // The list is iterated directly. A listener that registers or unregisters during this
        // callback would throw ConcurrentModificationException.
        for (BookstoreUpdatedListener listener : mBookstoreUpdatedListeners) {
            listener.onBookstoreUpdated(true);
        }
    }

    /**
     * Read the list of workbooks.
     */
    private void init() {

        List<WorkbookData> workbooks = new ArrayList<>();

        // Read the CSV.
        AssetManager assetManager = mApplication.getAssets();
        try {

            final String bookshelfCsvPath = "workbooks/bookshelf.csv";
            InputStream inputStream = assetManager.open(bookshelfCsvPath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while((line = reader.readLine()) != null) {
                WorkbookData workbookData = WorkbookData.parseFromCsv(line);
                // Lines that parse to null are skipped instead of ending the read.
                if (workbookData != null) {
                    workbooks.add(workbookData);
                }
            }
            reader.close();

        } catch (IOException error) {
            // On a read error, the workbooks parsed so far are kept. A missing file gives an empty
            // bookshelf.
            Log.v(Constants.TAG, Log.getStackTraceString(error));
        }

        // Sort.
        Collections.sort(workbooks);

        // Add to this class.
        mWorkbooks.clear();
        mWorkbookIndex.clear();
        // The index is built after sorting, so it stores sorted positions. With duplicate names,
        // the later entry wins in the index, but both stay in the list.
        for (WorkbookData workbookData: workbooks) {
            mWorkbooks.add(workbookData);
            mWorkbookIndex.put(workbookData.name, mWorkbooks.size() - 1);
        }
    }

    public List<WorkbookData> getWorkbooks() {
        // This returns the live list. Changing it from outside breaks the name index.
        return mWorkbooks;
    }

    public WorkbookData getWorkbook(String name) {
        if (!mWorkbookIndex.containsKey(name)) {
            return null;
        }
        int index = mWorkbookIndex.get(name);
        // This guards against the index pointing past a list that changed after init.
        if (index >= 0  &&  index < mWorkbooks.size()) {
            return mWorkbooks.get(index);
        }
        return null;
    }

    /**
     * Go to the URL for the workbook.
     * @param workbookName appended to "/workbooks/" to get the URL.
     */
    protected void goToWorkbook(Activity activity, String workbookName) {
        Intent intent = new Intent();
        intent.setClass(activity, WorkbookActivity.class);
        // CLEAR_TOP reuses a WorkbookActivity already in the task and closes the activities above
        // it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final String prefix = "http://www.workbook-site.example/workbooks/";
        // The name is not encoded. For example, "abc" becomes the prefix followed by "abc".
        intent.setData(Uri.parse(prefix + workbookName));
        activity.startActivity(intent);
    }

    /**
     * Get the price of the workbook.
     * @return the "free" string or a dollar price such as "$0.99".
     */
    public String getWorkbookPrice(String workbookName) {
        WorkbookData workbook = getWorkbook(workbookName);
        String ret = mApplication.getString(R.string.free);
        // Zero or negative prices show the free string. For example, 0.99 becomes "$0.99".
        // Locale.US keeps the decimal point regardless of device locale.
        if (workbook.price > 0) {
            ret = String.format(Locale.US, "$%.2f", workbook.price);
        }
        return ret;
    }

    /**
     * Registers the activity for bookstore updates.
     */
    public void onCreate(BookshelfActivity bookshelfActivity) {
        // Each call must be paired with onDestroy, or the activity stays referenced. A duplicate
        // add needs a matching remove.
        mBookstoreUpdatedListeners.add(bookshelfActivity);
    }

    /**
     * Does nothing by default.
     */
    public void onResume(BookshelfActivity bookshelfActivity) {
    }

    /**
     * Unregisters the activity from bookstore updates.
     */
    public void onDestroy(BookshelfActivity bookshelfActivity) {
        mBookstoreUpdatedListeners.remove(bookshelfActivity);
    }


    protected abstract boolean isWorkbookInstalled(final WorkbookData workbookData);

    public abstract boolean isUpgradable(BookshelfActivity bookshelfActivity);

    public abstract void onUpgrade(BookshelfActivity bookshelfActivity);

    /**
     * Handles an activity result.
     * @return true if handled.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;   // unhandled.
    }

    /**
     * Called when the user clicks on an item in the list.
     * @param bookshelfActivity managing the listview.
     * @param position index of the bookshelf
     */
    public void onClick(BookshelfActivity bookshelfActivity, int position) {

        // Out-of-range positions are ignored silently.
        if ((position < 0)  ||  (position >= mWorkbooks.size())) {
            return;
        }

        WorkbookData workbookData = mWorkbooks.get(position);
        onClick(bookshelfActivity, workbookData);
    }

    /**
     * Opens the clicked workbook.
     */
    protected void onClick(BookshelfActivity bookshelfActivity, WorkbookData workbookData) {

        goToWorkbook(bookshelfActivity, workbookData.name);
    }
}
