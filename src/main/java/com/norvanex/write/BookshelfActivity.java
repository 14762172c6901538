/*
 * Shows every workbook from the application's shared Bookshelf in a grid and passes lifecycle
 * events, clicks, upgrades and activity results to it. On each resume the grid and the installed
 * count are rebuilt. A deep link whose first path segment is "workbooks" instead hands its URI to
 * WorkbookActivity. The Bookshelf's onCreate and onDestroy run from this activity's own, so its
 * billing setup lasts as long as the activity.
 */
package com.norvanex.write;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvanex.common.Constants;
import com.norvanex.common.Util;

import java.util.ArrayList;
import java.util.List;

public class BookshelfActivity extends FragmentActivity implements
		BaseBookshelf.BookstoreUpdatedListener {
	private BookshelfAdapter mAdapter;
	private MonkeyWriteApplication mApplication;
	private TextView mNumWorkbooks;
	private Button mUpgradeButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		setContentView(R.layout.bookshelf);

		mApplication = (MonkeyWriteApplication)getApplication();
		mApplication.getBookshelf().onCreate(this);

		// The adapter starts with a copy of the list; updateStoreItems refills it from scratch on
		// each resume.
		final List<WorkbookData> storeItems = new ArrayList<WorkbookData>();
		storeItems.addAll(mApplication.getBookshelf().getWorkbooks());
		mAdapter = new BookshelfAdapter(mApplication, R.layout.workbook_on_shelf, storeItems);

		mNumWorkbooks = (TextView) findViewById(R.id.num_workbooks);
		if (mNumWorkbooks != null) {
			mNumWorkbooks.setTypeface(mApplication.getTypeface());
			Util.setGradient(mApplication, mNumWorkbooks,
					R.color.scorched_paper_top, R.color.scorched_paper_bottom);
		}

		mUpgradeButton = (Button) findViewById(R.id.upgrade_button);
		if (mUpgradeButton != null) {
			mUpgradeButton.setTypeface(mApplication.getTypeface());
			Util.setGradient(mApplication, mUpgradeButton,
					R.color.yellow_text_gradient_top, R.color.yellow_text_gradient_bottom);
		}

		GridView gridView = (GridView) findViewById(R.id.shelves);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						mApplication.getBookshelf().onClick(BookshelfActivity.this, position);
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		Util.trackApsalarEvent(Constants.EVENT_BOOKSHELF_ACTIVITY);
		updateStoreItems();

		// A handled deep link skips the Bookshelf resume and the breadcrumb, since another
		// activity is starting.
		if (!maybeStartActivity()) {
			mApplication.getBookshelf().onResume(this);
			Util.leaveBreadcrumb("http://www.bookshelf-app.example/workbooks");
		}
	}

	/**
	 * Needs at least two path segments: ".../workbooks/letters" opens WorkbookActivity with the
	 * full URI. The intent's data is first replaced with the plain workbooks URI, which has one
	 * segment, so the next resume doesn't open the same workbook again.
	 */
	private boolean maybeStartActivity() {
		Uri uri = getIntent().getData();
		if (uri != null) {
			List<String> segments = uri.getPathSegments();
			if (segments.size() >= 2) {
				String action = segments.get(0);
				if (action.equals("workbooks")) {
					getIntent().setData(Uri.parse("http://www.bookshelf-app.example/workbooks"));
					Intent i = new Intent();
					i.setClass(this, WorkbookActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.setData(uri);
					startActivity(i);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A successful update rebuilds the grid; a failed one only shows a short toast.
	 */
	public void onBookstoreUpdated(boolean success) {
		if (success) {
			updateStoreItems();
		} else {
			Toast.makeText(this, R.string.error_updating_bookshelf, Toast.LENGTH_SHORT).show();
		}
	}

	public void upgrade(View v) {
		Util.trackApsalarEvent(Constants.EVENT_CLICK_BOOKSHELF_UPGRADE);
		mApplication.getBookshelf().onUpgrade(this);
	}

	/**
	 * Refills the adapter and counts installed workbooks in one pass. If 5 of 5 are installed, the
	 * count text takes one number and the upgrade button is hidden. If 3 of 5 are installed, it
	 * shows 3 and 5, and the button appears only if the Bookshelf reports an upgrade. The button
	 * is updated only when the count view exists.
	 */
	private void updateStoreItems() {
		mApplication.clearProviders();

		List<WorkbookData> storeItems = mApplication.getBookshelf().getWorkbooks();
		int installed = 0;
		mAdapter.clear();
		for (WorkbookData item : storeItems) {
			if (mApplication.getBookshelf().isWorkbookInstalled(item)) {
				installed++;
			}
			mAdapter.add(item);
		}

		if (mNumWorkbooks != null) {
			final boolean allInstalled = installed == storeItems.size();
			if (allInstalled) {
				mNumWorkbooks.setText(getString(R.string.num_workbooks_all_installed,
						Integer.valueOf(installed)));
			} else {
				mNumWorkbooks.setText(getString(R.string.num_workbooks_some_installed,
						Integer.valueOf(installed), Integer.valueOf(storeItems.size())));
			}
			if (mUpgradeButton != null) {
				mUpgradeButton.setVisibility(!mApplication.getBookshelf().isUpgradable(this) ||
						allInstalled ? View.GONE : View.VISIBLE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go to the Bookshelf first; only those it doesn't consume reach the default
		// handling.
		if (!mApplication.getBookshelf().onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroy() {
		// The Bookshelf is told first, disposing its billing helper, before the superclass
		// teardown runs.
		mApplication.getBookshelf().onDestroy(this);
		super.onDestroy();
	}

}
