/*
 * Robolectric tests of the bookshelf screen: the header count, each item's title, price tag and
 * icon, opening owned workbooks, the preview dialog and buying. IabHelper keeps its store in a
 * static field. keepStore reads that field by reflection before each test and restoreStore writes
 * it back afterwards, so a PaidStore installed with setStore cannot leak into later tests. open
 * builds and resumes the activity, then drains the main looper so posted work finishes before any
 * assertion. item forces a measure and layout so the grid's children exist.
 */
package com.norvanex.write;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.norvanex.billing.IabHelper;
import com.norvanex.billing.Inventory;
import com.norvanex.billing.Purchase;
import com.norvanex.billing.SkuDetails;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookshelfActivityTest {
    /** A store that sells: it knows these prices and records what is bought. */
    static class PaidStore implements IabHelper.Store {
        /**
         * Every sku bought through purchase is reported as a purchase by the next queryInventory,
         * so the activity sees a bought workbook as owned.
         */
        final Set<String> mOwned = new HashSet<String>();

        public Inventory queryInventory(List<String> skus) {
            Inventory inventory = new Inventory();
            // The price given here differs from the catalogue price of this workbook, which lets a
            // test tell whether the store's price was shown.
            inventory.addSkuDetails(new SkuDetails(Bookshelf.SKU_WORKBOOK_PREFIX + "numbers", "$0.89"));
            inventory.addSkuDetails(new SkuDetails(Bookshelf.SKU_BUNDLE_ALL, "$2.49"));
            for (String sku : mOwned) {
                inventory.addPurchase(new Purchase(sku, 0));
            }
            return inventory;
        }

        public Purchase purchase(String sku) {
            mOwned.add(sku);
            return new Purchase(sku, 0);
        }
    }

    /**
     * The store that was in place before the test began, put back by restoreStore.
     */
    private Object mUnpaidStore;

    @Before
    public void keepStore() throws Exception {
        // get(null) works because sStore is static, so no instance is needed.
        mUnpaidStore = storeField().get(null);
    }

    @After
    public void restoreStore() throws Exception {
        storeField().set(null, mUnpaidStore);
    }

    private static Field storeField() throws Exception {
        // The name is looked up at run time; if the field is renamed, every test fails in setup
        // with NoSuchFieldException.
        Field field = IabHelper.class.getDeclaredField("sStore");
        field.setAccessible(true);
        return field;
    }

    private static void idle() {
        // Runs the tasks queued on the main looper that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BookshelfActivity open() {
        BookshelfActivity activity = Robolectric.buildActivity(BookshelfActivity.class).setup().get();
        idle();
        return activity;
    }

    private static View item(BookshelfActivity activity, int position) {
        GridView grid = activity.findViewById(R.id.shelves);
        // A GridView makes children only during layout, so without this grid.getChildAt returns
        // null. The child index is the adapter position minus the first visible position, which is
        // 0 for positions 0 to 2 in a 1000-pixel grid.
        grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 320, 1000);
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String header(BookshelfActivity activity) {
        return text(activity.getWindow().getDecorView(), R.id.num_workbooks);
    }

    @Test
    public void shelfShowsWorkbooksInOrderWithPricesAndIcon() throws Exception {
        BookshelfActivity activity = open();
        // With the default store, only the free zodiac workbook counts as installed, and the
        // upgrade button stays hidden.
        assertEquals("1 of 3 workbooks installed", header(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.upgrade_button).getVisibility());

        View zodiac = item(activity, 0);
        assertEquals("Chinese Zodiac", text(zodiac, R.id.title));
        assertEquals(View.GONE, zodiac.findViewById(R.id.price_tag).getVisibility());
        View numbers = item(activity, 1);
        assertEquals("Numbers", text(numbers, R.id.title));
        assertEquals(View.VISIBLE, numbers.findViewById(R.id.price_tag).getVisibility());
        // The default store supplies no sku details, so the price text comes from the catalogue.
        assertEquals("$0.99", text(numbers, R.id.price));
        View nature = item(activity, 2);
        assertEquals("$1.99", text(nature, R.id.price));

        // Only the zodiac has an icon; it replaces the summary once loaded.
        CharacterActivityTest.waitFor(() -> zodiac.findViewById(R.id.icon).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, zodiac.findViewById(R.id.icon).getVisibility());
        assertEquals(View.GONE, zodiac.findViewById(R.id.summary).getVisibility());
        assertEquals(View.VISIBLE, numbers.findViewById(R.id.summary).getVisibility());
    }

    @Test
    public void tappingAnOwnedWorkbookOpensIt() {
        BookshelfActivity activity = open();
        GridView grid = activity.findViewById(R.id.shelves);
        // Clicks item 0 as its grid position and id; because zodiac is owned, the workbook screen
        // starts directly.
        grid.performItemClick(item(activity, 0), 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorkbookActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("/workbooks/zodiac", next.getData().getPath());
    }

    @Test
    public void previewOfAWorkbookNotOwnedCannotBeBoughtUnpaid() {
        BookshelfActivity activity = open();
        GridView grid = activity.findViewById(R.id.shelves);
        // Numbers is not owned, so clicking it opens a preview dialog, and the looper is drained
        // before the dialog is read.
        grid.performItemClick(item(activity, 1), 1, 1);
        idle();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertEquals("Numbers", text(preview.getWindow().getDecorView(), R.id.title));
        assertEquals("Count from one to ten.", text(preview.getWindow().getDecorView(), R.id.description));
        assertEquals("一 二 三 十", text(preview.getWindow().getDecorView(), R.id.characters));
        assertEquals("4 characters", text(preview.getWindow().getDecorView(), R.id.num_characters));

        // With a store that does not sell, buying closes the dialog, shows the unavailable toast,
        // leaves the count unchanged and starts no activity.
        preview.findViewById(R.id.buy_button).performClick();
        idle();
        assertFalse(preview.isShowing());
        assertEquals(activity.getString(R.string.inapp_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals("1 of 3 workbooks installed", header(activity));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // The upgrade handler, called directly, gives the same toast.
        activity.upgrade(null);
        assertEquals(activity.getString(R.string.inapp_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buyingFromAStoreThatSellsOwnsTheWorkbook() {
        // The store is set before open so the activity's first inventory query already reaches
        // PaidStore.
        IabHelper.setStore(new PaidStore());
        BookshelfActivity activity = open();
        // The store's $0.89 replaces the catalogue's $0.99, and the upgrade button becomes
        // visible.
        assertEquals("$0.89", text(item(activity, 1), R.id.price));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.upgrade_button).getVisibility());

        ((GridView) activity.findViewById(R.id.shelves)).performItemClick(item(activity, 1), 1, 1);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.buy_button).performClick();
        idle();
        // A bought workbook is recorded in the settings.xml preferences under its sku, which is
        // the prefix followed by the workbook name.
        assertTrue(activity.getSharedPreferences("settings.xml", 0)
                .getBoolean(Bookshelf.SKU_WORKBOOK_PREFIX + "numbers", false));
        assertEquals("2 of 3 workbooks installed", header(activity));
        assertEquals(View.GONE, item(activity, 1).findViewById(R.id.price_tag).getVisibility());
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Once it is bought, the workbook opens at once.
        assertEquals("/workbooks/numbers", next.getData().getPath());

        // Upgrading buys the bundle, so all three workbooks are installed and the upgrade button
        // hides again.
        activity.upgrade(null);
        idle();
        assertEquals("All 3 workbooks installed", header(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.upgrade_button).getVisibility());
    }
}
