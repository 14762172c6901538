/*
 * Chooses one app-store backend from the string resource R.string.app_store and keeps it as a
 * single lazily created instance shared by the process. Each nested backend builds an Intent that
 * opens this app's listing in its own store. The shared constructor resolves that intent through
 * the PackageManager once and caches whether any activity can handle it, which isAvailable then
 * reports. getAppUrl gives a web link, and some backends override the default. Callers must go
 * through getInstance, because every constructor is private.
 */
package com.norvanex.write;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.norvanex.common.Constants;

import java.util.List;

public abstract class AppStore {

    /**
     * Null until the first getInstance call; after that it holds the same object for the life of
     * the process.
     */
    private static AppStore sInstance = null;

    public static AppStore getInstance(Context context) {
        // Only the first call builds the store, so later Contexts are ignored and availability
        // reflects the installed packages at that first moment.
        if (sInstance == null) {
            sInstance = createAppStore(context);
        }
        return sInstance;
    }

    /** Set by the constructor. */
    private boolean mIsAvailable = false;

    /* Factory method, based on R.string.app_store */
    private static AppStore createAppStore(Context context) {
        AppStore appStore;

        // Matching is exact and case-sensitive, so a value such as "Google" falls through to the
        // else branch.
        final String appStoreType = context.getString(R.string.app_store);

        if (appStoreType.equals("google")) {
            appStore = new GooglePlayStore(context);

        } else if (appStoreType.equals("nook")) {
            appStore = new NookShop(context);

        } else if (appStoreType.equals("amazon")) {
            appStore = new AmazonAppStore(context);

        } else if (appStoreType.equals("fuhu")) {
            appStore = new FuhuAppZone(context);

        } else if (appStoreType.equals("samsung")) {
            appStore = new SamsungApps(context);

        } else {
            // Unknown values are logged and fall back to Google Play, so every branch assigns an
            // object and getInstance never returns null.
            Log.e(Constants.TAG, "Unknown app store: " + appStoreType);
            appStore = new GooglePlayStore(context);
        }

        return appStore;
    }

    /** Checks whether any activity can handle this store's app intent. */
    private AppStore(Context context) {
        // This dispatches to the subclass override while the subclass is still being constructed,
        // so overrides must not rely on subclass instance fields.
        Intent intent = getAppIntent(context);
        // MATCH_DEFAULT_ONLY keeps only activities in CATEGORY_DEFAULT, the ones an implicit
        // startActivity could launch.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // A null or empty result both count as unavailable.
        mIsAvailable = (list != null) && (list.size() > 0);
    }

    /** URL of this app in the app store. */
    public String getAppUrl(Context activityContext) {
        // Default link returned by the Google Play, Fuhu and Samsung backends, which do not
        // override this method.
        return "http://bit.ly/IRxUys";
    }

    /**
     * Returns an intent which opens to this app in the app store.
     */
    public abstract Intent getAppIntent(Context activityContext);

    /**
     * True if an activity can handle the app intent. */
    public boolean isAvailable() {
        return mIsAvailable;
    }


    /*****************************************************************
     *                                                               *
     *   Classes                                                     *
     *                                                               *
     *****************************************************************/
    private static class GooglePlayStore extends AppStore {
        private GooglePlayStore(Context context) {
            super(context);
        }

        @Override
        public Intent getAppIntent(Context activityContext) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + activityContext.getPackageName()));
            return intent;
        }
    }

    private static class NookShop extends AppStore {
        private NookShop(Context context) {
            super(context);
        }

        @Override
        public Intent getAppIntent(Context activityContext) {
            // A custom action carrying a fixed product identifier as an extra, not the package
            // name.
            Intent intent = new Intent("com.bn.sdk.shop.details");
            intent.putExtra("product_details_ean", "2940043892782");
            return intent;
        }

        @Override
        public String getAppUrl(Context activityContext) {
            return "http://www.barnesandnoble.com/w/books/1109941306";
        }
    }

    private static class AmazonAppStore extends AppStore {
        private AmazonAppStore(Context context) {
            super(context);
        }

        @Override
        public Intent getAppIntent(Context activityContext) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The intent uses the same URL that getAppUrl returns below, so the web link and the
            // intent lead to the same listing.
            intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + activityContext.getPackageName()));
            return intent;
        }

        @Override
        public String getAppUrl(Context activityContext) {
            return "http://www.amazon.com/gp/mas/dl/android?p=" + activityContext.getPackageName();
        }
    }

    private static class FuhuAppZone extends AppStore {
        private FuhuAppZone(Context context) {
            super(context);
        }

        @Override
        public Intent getAppIntent(Context activityContext) {
            Intent intent = new Intent("com.fuhu.fkappzone.SHOWAPP");
            // The package name is passed as the "id" extra rather than in a data URI.
            intent.putExtra("id", activityContext.getPackageName());
            return intent;
        }
    }

    private static class SamsungApps extends AppStore {
        private SamsungApps(Context context) {
            super(context);
        }

        @Override
        public Intent getAppIntent(Context activityContext) {
            Intent intent = new Intent();
            intent.setData(Uri.parse("samsungapps://ProductDetail/"+ activityContext.getPackageName()));
            // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a non-activity Context.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }
    }

}
