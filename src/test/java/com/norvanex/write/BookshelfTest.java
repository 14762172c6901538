/*
 * Tests Bookshelf's rules for ownership, prices and shelf order, and the tab-separated line parser
 * in WorkbookData, against the Robolectric application cast to MonkeyWriteApplication. install
 * registers a fake package with the shadow package manager; the package holds one provider named
 * after the package and a single signature. A Bookshelf built after an install is checked, so the
 * rules run against the packages present at that point.
 */
package com.norvanex.write;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookshelfTest {
    private MonkeyWriteApplication mApp;

    @Before
    public void setUp() {
        mApp = (MonkeyWriteApplication) RuntimeEnvironment.getApplication();
    }

    private void install(String packageName, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = packageName;
        provider.name = packageName + ".WorkbookProvider";
        provider.authority = packageName + ".WorkbookProvider";
        // Gives the fake provider the workbook data read permission.
        provider.readPermission = "com.norvanex.workbook.ACCESS_DATA";
        provider.applicationInfo = info.applicationInfo;
        info.providers = new ProviderInfo[] { provider };
        info.signatures = new Signature[] { signature };
        shadowOf(mApp.getPackageManager()).installPackage(info);
    }

    @Test
    public void companionApkWithTheAppSignatureOwnsItsWorkbook() {
        Bookshelf bookshelf = mApp.getBookshelf();
        WorkbookData nature = bookshelf.getWorkbook("nature");
        assertFalse(bookshelf.isWorkbookInstalled(nature));

        // Neither package counts: the first has the expected name but a foreign signature, and the
        // second has the app signature under a differently named package.
        install("com.norvanex.workbook.nature", new Signature("0badc0de"));
        install("org.example.workbook.nature", TestMonkeyWriteApplication.APP_SIGNATURE);
        assertFalse(new Bookshelf(mApp).isWorkbookInstalled(nature));

        // Installing the same package name again replaces it, now with the app signature, and only
        // then is nature owned.
        install("com.norvanex.workbook.nature", TestMonkeyWriteApplication.APP_SIGNATURE);
        Bookshelf updated = new Bookshelf(mApp);
        assertTrue(updated.isWorkbookInstalled(nature));
        // A companion package owns only its own workbook, so numbers stays not owned.
        assertFalse(updated.isWorkbookInstalled(updated.getWorkbook("numbers")));
    }

    @Test
    public void ownedRules() {
        Bookshelf bookshelf = mApp.getBookshelf();
        WorkbookData zodiac = bookshelf.getWorkbook("zodiac");
        WorkbookData numbers = bookshelf.getWorkbook("numbers");
        WorkbookData nature = bookshelf.getWorkbook("nature");
        // Zodiac is owned with no purchase and no companion package.
        assertTrue(bookshelf.isWorkbookInstalled(zodiac));
        assertFalse(bookshelf.isWorkbookInstalled(numbers));

        // The per-workbook sku is the prefix plus the workbook name. Setting it to false again
        // removes ownership, and it never grants nature.
        bookshelf.setInAppItemInstalled(Bookshelf.SKU_WORKBOOK_PREFIX + "numbers", true);
        assertTrue(bookshelf.isWorkbookInstalled(numbers));
        assertFalse(bookshelf.isWorkbookInstalled(nature));
        bookshelf.setInAppItemInstalled(Bookshelf.SKU_WORKBOOK_PREFIX + "numbers", false);
        assertFalse(bookshelf.isWorkbookInstalled(numbers));

        // The bundle sku owns every workbook on its own.
        bookshelf.setInAppItemInstalled(Bookshelf.SKU_BUNDLE_ALL, true);
        assertTrue(bookshelf.isWorkbookInstalled(numbers));
        assertTrue(bookshelf.isWorkbookInstalled(nature));
    }

    @Test
    public void priceTextAndShelfOrder() {
        Bookshelf bookshelf = mApp.getBookshelf();
        // Zodiac's price reads as the word "Free", while the others show as dollar amounts.
        assertEquals("Free", bookshelf.getWorkbookPrice("zodiac"));
        assertEquals("$0.99", bookshelf.getWorkbookPrice("numbers"));
        assertEquals("$1.99", bookshelf.getWorkbookPrice("nature"));
        // The shelf puts zodiac first and nature third.
        assertEquals("zodiac", bookshelf.getWorkbooks().get(0).name);
        assertEquals("nature", bookshelf.getWorkbooks().get(2).name);
        // An unknown name gives null rather than throwing.
        assertNull(bookshelf.getWorkbook("missing"));
    }

    @Test
    public void csvLinesWithoutSixFieldsAreSkippedAndBadValuesThrow() {
        // Only lines with exactly six fields parse: five fields or seven give null.
        assertNull(WorkbookData.parseFromCsv("4\tart\tArt\tDrawing.\t0.99"));
        assertNull(WorkbookData.parseFromCsv("4\tart\tArt\tDrawing.\t0.99\tINAPP\textra"));
        WorkbookData art = WorkbookData.parseFromCsv("4\tart\tArt\tDrawing.\t0.99\tINAPP");
        assertEquals(WorkbookData.Type.INAPP, art.type);
        // The line starting "4" sorts before the one starting "10". As text, "10" would come
        // first, so the first field is compared as a number.
        assertTrue(art.compareTo(WorkbookData.parseFromCsv("10\tb\tB\tb.\t0\tAPK")) < 0);
        try {
            // The type field must match the enum name exactly, so "inapp" throws
            // IllegalArgumentException instead of returning null.
            WorkbookData.parseFromCsv("4\tart\tArt\tDrawing.\t0.99\tinapp");
            fail("a type that is not exact must throw");
        } catch (IllegalArgumentException expected) {
        }
    }
}
