package com.norvanex.write;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

/**
 * The host's part of a device under Robolectric: an installed app always has a signature, which
 * Bookshelf reads when it is built in onCreate.
 */
public class TestMonkeyWriteApplication extends MonkeyWriteApplication {
    public static final Signature APP_SIGNATURE = new Signature("30820122300d06092a864886f70d");

    @Override
    public void onCreate() {
        PackageInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
        info.signatures = new Signature[] { APP_SIGNATURE };
        super.onCreate();
    }
}
