/*
 * Manages a shelf of workbooks whose paid items come either from companion APKs or from in-app
 * purchases. A workbook counts as installed if it is bundled, if a matching companion package was
 * found when this object was built, or if its owned flag is set in the "settings.xml" preferences.
 * onCreate starts billing setup. Only a successful setup lets queryInventory load prices into
 * mWorkbookPrices, rewrite each queried SKU's owned flag and run any purchase requested earlier.
 * Purchases go through purchaseIfReady, which buys now, reports the item as unavailable, or queues
 * the SKU. onDestroy disposes the helper and resets the setup flag.
 */
package com.norvanex.write;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.widget.Toast;

import com.norvanex.billing.Base64;
import com.norvanex.billing.IabHelper;
import com.norvanex.billing.IabResult;
import com.norvanex.billing.Inventory;
import com.norvanex.billing.Purchase;
import com.norvanex.billing.SkuDetails;
import com.norvanex.common.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class Bookshelf extends BaseBookshelf {
	/**
	 * A per-workbook SKU is this prefix plus the workbook name. purchase and purchaseIfReady strip
	 * the prefix to recover the name, so a SKU without it is treated as not tied to any one
	 * workbook.
	 */
	public static final String SKU_WORKBOOK_PREFIX = "com.norvanex.module.";
	/**
	 * Used only as a price source: getWorkbookPrice falls back to its price for APK workbooks that
	 * have no price of their own.
	 */
	public static final String SKU_APK_WORKBOOK = "com.norvanex.apk_workbook";
	/**
	 * Owning this SKU makes every APK and INAPP workbook count as installed.
	 */
	public static final String SKU_BUNDLE_ALL = "com.norvanex.bundle.all";

	/**
	 * Request code for the purchase flow; its result comes back through onActivityResult.
	 */
	private static final int REQUEST_CODE = 54321;

	/**
	 * Created in onCreate and set to null in onDestroy.
	 */
	private IabHelper mIabHelper;
	/**
	 * Package-name suffixes of the companion packages found by updateApkWorkbooks, such as
	 * "letters".
	 */
	private final HashSet<String> mApkWorkbooks = new HashSet<String>();
	/**
	 * Set to true only by a successful setup callback and reset in onDestroy. purchaseIfReady
	 * reads it to decide whether to buy now or queue.
	 */
	private Boolean mIabHelperSetupDone = false;
	/**
	 * Holds at most one SKU requested before setup finished. Each new request replaces the one
	 * before, and queryInventory takes it once prices are known.
	 */
	private ArrayList<String> mToPurchase = new ArrayList<String>();
	/**
	 * Maps SKU to the price string from the last inventory query. It stays null until a query
	 * returns details for at least one SKU, and callers read null as "no store data yet".
	 */
	private HashMap<String, String> mWorkbookPrices = null;

	public Bookshelf(MonkeyWriteApplication application) {
		super(application);
		updateApkWorkbooks();
	}

	/**
	 * Returns the string form of the package's first signature. Returns null if the package isn't
	 * found or has no signatures.
	 */
	private String getSignature(String packageName) {
		try {
			PackageInfo packageInfo = mApplication.getPackageManager().getPackageInfo(
					packageName, PackageManager.GET_SIGNATURES);
			for (int i = 0; i < packageInfo.signatures.length; i++) {
				return packageInfo.signatures[i].toCharsString();
			}
		} catch (PackageManager.NameNotFoundException nnfe) {}
		return null;
	}

	/**
	 * Rebuilds the set of companion workbook APKs. A package counts only if it declares a provider
	 * with the workbook read permission, is signed with the same signature string as this app, and
	 * its name carries the package prefix. For example, "com.norvanex.workbook.letters" adds
	 * "letters". If this app's own signature can't be read, the set stays empty.
	 */
	private void updateApkWorkbooks() {
		mApkWorkbooks.clear();

		String appSignature = getSignature(mApplication.getPackageName());
		if (appSignature != null) {
			String packagePrefix = "com.norvanex.workbook.";
			List<PackageInfo> packs = mApplication.getPackageManager()
					.getInstalledPackages(PackageManager.GET_PROVIDERS);
			for (PackageInfo pack : packs) {
				ProviderInfo[] providers = pack.providers;
				if (providers != null) {
					for (ProviderInfo provider : providers) {
						// Only providers guarded by the workbook read permission are checked; the
						// package's other providers are skipped.
						if ("com.norvanex.workbook.ACCESS_DATA".equals(provider.readPermission)) {
							String signature = getSignature(provider.packageName);
							if (appSignature.equals(signature) &&
								provider.packageName.startsWith(packagePrefix)) {
								mApkWorkbooks.add(
									provider.packageName.substring(packagePrefix.length()));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Bundled workbooks are always installed. An APK workbook is also installed when its companion
	 * package was found. APK and INAPP workbooks are also installed when the bundle SKU or their
	 * own SKU is marked owned; for example, INAPP "letters" counts once the preference
	 * "com.norvanex.module.letters" is true.
	 */
	@Override
	protected boolean isWorkbookInstalled(WorkbookData workbook) {
		return workbook.type == WorkbookData.Type.BUNDLED ||
				(workbook.type == WorkbookData.Type.APK && mApkWorkbooks.contains(workbook.name)) ||
				((workbook.type == WorkbookData.Type.APK ||
						workbook.type == WorkbookData.Type.INAPP) &&
						(getInAppItemInstalled(SKU_BUNDLE_ALL) ||
						getInAppItemInstalled(SKU_WORKBOOK_PREFIX + workbook.name)));
	}

	/**
	 * An installed workbook opens directly. Otherwise a store-click event is logged with the
	 * current price and the preview dialog is shown, and its confirm callback starts the purchase.
	 */
	@Override
	public void onClick(final BookshelfActivity activity, final WorkbookData workbook) {
		if (isWorkbookInstalled(workbook)) {
			goToWorkbook(activity, workbook.name);
		} else {
			String price = getWorkbookPrice(workbook.name);
			Util.trackApsalarEvent("click_bookshelf_workbook_from_store",
					"workbook_name", workbook.name, "price", price);
			showPreviewDialog(activity, workbook.name);
		}
	}

	/**
	 * Setup finishes asynchronously. Only a successful result marks setup done and queries the
	 * inventory; after a failure, requested purchases stay queued.
	 */
	@Override
	public void onCreate(final BookshelfActivity activity) {
		super.onCreate(activity);

		mIabHelper = createIabHelper(activity);
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					synchronized (mIabHelperSetupDone) {
						mIabHelperSetupDone = true;
					}
					queryInventory(activity);
				}
			}
		});
	}

	/**
	 * Returns whether the billing helper consumed the result; BookshelfActivity uses the default
	 * handling when this is false.
	 */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return mIabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * True only when the bundle isn't owned yet and the last inventory query returned a price for
	 * it.
	 */
	@Override
	public boolean isUpgradable(BookshelfActivity activity) {
		return !getInAppItemInstalled(SKU_BUNDLE_ALL) &&
				mWorkbookPrices != null && mWorkbookPrices.containsKey(SKU_BUNDLE_ALL);
	}

	@Override
	public void onUpgrade(final BookshelfActivity activity) {
		if (isUpgradable(activity)) {
			purchaseIfReady(activity, SKU_BUNDLE_ALL);
		} else {
			handleError(activity, R.string.inapp_unavailable);
		}
	}

	/**
	 * The confirm callback looks the workbook up again by name. A BUNDLED workbook gets no SKU, so
	 * confirming it only logs the event.
	 */
	private void showPreviewDialog(final BookshelfActivity activity, final String workbookName) {
		WorkbookPreviewDialogFragment dialog = WorkbookPreviewDialogFragment.newInstance(
				workbookName);
		dialog.setCallback(new Runnable() {
			public void run() {
				final WorkbookData workbook = getWorkbook(workbookName);
				final String price = getWorkbookPrice(workbookName);
				Util.trackApsalarEvent("purchase_workbook_dialog_confirm",
						"workbook_name", workbookName, "price", price);
				if (workbook.type == WorkbookData.Type.APK ||
						workbook.type == WorkbookData.Type.INAPP) {
					final String sku = SKU_WORKBOOK_PREFIX + workbookName;
					purchaseIfReady(activity, sku);
				}
			}
		});
		dialog.show(activity.getSupportFragmentManager(), "preview");
	}

	/**
	 * For a SKU without the workbook prefix the price is read straight from mWorkbookPrices. Each
	 * failure code in the listener maps to a message through handleError, except -1005, which only
	 * logs a cancel event and shows no toast. Code 7 also opens the workbook. On success the SKU
	 * is marked owned, which notifies listeners, and a single workbook opens at once.
	 */
	private void purchase(final BookshelfActivity activity, final String sku) {
		String workbookName = null;
		if (sku.startsWith(SKU_WORKBOOK_PREFIX)) {
			workbookName = sku.substring(SKU_WORKBOOK_PREFIX.length());
		}
		final String price =
				workbookName == null ? mWorkbookPrices.get(sku) : getWorkbookPrice(workbookName);
		final String finalWorkbookName = workbookName;

		mIabHelper.launchPurchaseFlow(activity,
				sku, REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase info) {
				if (!result.isSuccess()) {
					switch (result.getResponse()) {
						case -1003:
							handleError(activity, R.string.iabhelper_verification_failed);
							break;

						case -1004:
							handleError(activity, R.string.iabhelper_send_intent_failed);
							break;

						case -1005:
							if (finalWorkbookName == null) {
								Util.trackApsalarEvent("purchase_inapp_dialog_cancel",
										"sku", sku, "price", price);
							} else {
								Util.trackApsalarEvent("purchase_inapp_dialog_cancel",
										"workbook_name", finalWorkbookName, "price", price);
							}
							break;

						case -1007:
							handleError(activity, R.string.iabhelper_missing_token);
							break;

						case -1006:
							handleError(activity, R.string.iabhelper_unknown_purchase_response);
							break;

						case -1009:
							handleError(activity, R.string.iabhelper_subscriptions_not_available);
							break;

						case -1010:
							handleError(activity, R.string.iabhelper_invalid_consumption);
							break;

						case 3:
							handleError(activity, R.string.billing_response_result_billing_unavailable);
							break;

						case 5:
							handleError(activity, R.string.billing_response_result_developer_error);
							break;

						case 6:
							handleError(activity, R.string.billing_response_result_error);
							break;

						case 7:
							handleError(activity, R.string.billing_response_result_item_already_owned);
							if (finalWorkbookName != null) {
								goToWorkbook(activity, finalWorkbookName);
							}
							break;

						case 8:
							handleError(activity, R.string.billing_response_result_item_not_owned);
							break;

						case 4:
							handleError(activity, R.string.billing_response_result_item_unavailable);
							break;

						case -1002:
							handleError(activity, R.string.iabhelper_bad_response);
							break;

						case 1:
							handleError(activity, R.string.billing_response_result_user_canceled);
							break;

						case -1008:
							handleError(activity, R.string.iabhelper_unknown_error);
							break;

						// Codes not listed show the helper's own message as a toast; unlike
						// handleError, no event is logged.
						default:
							Toast.makeText(activity, result.getMessage(), Toast.LENGTH_LONG).show();
							break;
					}
				} else {
					// Marked locally right away; the next inventory query overwrites it with the
					// store's state.
					setInAppItemInstalled(sku, true);
					if (finalWorkbookName == null) {
						Util.trackApsalarEvent("purchase_inapp_bundle",
								"sku", sku, "price", price);
					} else {
						Util.trackApsalarEvent("purchase_inapp_workbook_single",
								"workbook_name", finalWorkbookName, "price", price);
						goToWorkbook(activity, finalWorkbookName);
					}
				}
			}
		});
	}

	/**
	 * Resolves the resource to text, logs that text as the event's message, and shows it as a long
	 * toast.
	 */
	private void handleError(Activity activity, int resId) {
		String message = activity.getString(resId);
		Util.trackApsalarEvent("purchase_inapp_error", "message", message);
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Resetting the flag makes any purchase requested after this point wait for a fresh setup. An
	 * entry already queued in mToPurchase is kept.
	 */
	@Override
	public void onDestroy(BookshelfActivity activity) {
		super.onDestroy(activity);
		if (mIabHelper != null) {
			mIabHelper.dispose();
		}
		mIabHelperSetupDone = false;
		mIabHelper = null;
	}

	/**
	 * Owned flags are keyed by the raw SKU in "settings.xml". false removes the key instead of
	 * storing false, and getInAppItemInstalled reads a missing key as false. commit writes
	 * synchronously before listeners are notified.
	 */
	public void setInAppItemInstalled(String sku, boolean installed) {
		SharedPreferences settings = mApplication.getSharedPreferences("settings.xml", 0);
		SharedPreferences.Editor edit = settings.edit();
		if (installed) {
			edit.putBoolean(sku, true);
		} else {
			edit.remove(sku);
		}
		edit.commit();
		notifyListeners();
	}

	public boolean getInAppItemInstalled(String sku) {
		SharedPreferences settings = mApplication.getSharedPreferences("settings.xml", 0);
		return settings.getBoolean(sku, false);
	}

	/**
	 * Collects APK and INAPP workbooks in mWorkbooks order; BUNDLED ones are left out because they
	 * have no SKU.
	 */
	public List<String> getInAppWorkbookNames() {
		final List<String> inAppWorkbookNames = new ArrayList<String>(mWorkbooks.size());

		for (final WorkbookData workbook : mWorkbooks) {
			if (workbook.type == WorkbookData.Type.APK ||
					workbook.type == WorkbookData.Type.INAPP) {
				inAppWorkbookNames.add(workbook.name);
			}
		}
		return inAppWorkbookNames;
	}

	/**
	 * Creates the map on first use, so a non-null map means at least one price has arrived.
	 */
	private void setInAppItemPrice(String sku, String price) {
		if (mWorkbookPrices == null) {
			mWorkbookPrices = new HashMap<String, String>();
		}
		mWorkbookPrices.put(sku, price);
	}

	/**
	 * Free workbooks (price 0 or less), and every workbook before prices load, use the base-class
	 * price. Otherwise the workbook's own SKU price comes first, and an APK workbook without one
	 * takes the shared APK price. For example, APK "letters" with no "com.norvanex.module.letters"
	 * entry but an entry for SKU_APK_WORKBOOK returns that shared entry.
	 */
	@Override
	public String getWorkbookPrice(String workbookName) {
		final WorkbookData workbook = getWorkbook(workbookName);
		if (workbook.price > 0.0 && mWorkbookPrices != null) {
			final String sku = SKU_WORKBOOK_PREFIX + workbookName;
			if (mWorkbookPrices.containsKey(sku)) {
				return mWorkbookPrices.get(sku);
			} else if (workbook.type == WorkbookData.Type.APK &&
					mWorkbookPrices.containsKey(SKU_APK_WORKBOOK)) {
				return mWorkbookPrices.get(SKU_APK_WORKBOOK);
			}
		}
		return super.getWorkbookPrice(workbookName);
	}

	/**
	 * False before prices load and for BUNDLED workbooks. Otherwise true only if the store
	 * returned details for the workbook's own SKU; the shared APK price alone does not make a
	 * workbook purchasable.
	 */
	private boolean isAvailableForInAppPurchase(String workbookName) {
		if (mWorkbookPrices != null) {
			final WorkbookData workbook = getWorkbook(workbookName);
			if (workbook.type != WorkbookData.Type.BUNDLED) {
				final String sku = SKU_WORKBOOK_PREFIX + workbookName;
				return mWorkbookPrices.containsKey(sku);
			}
		}
		return false;
	}

	/**
	 * Queries every purchasable workbook SKU plus the shared APK and bundle SKUs.
	 */
	private void queryInventory(final BookshelfActivity activity) {
		final ArrayList<String> skuList = new ArrayList<String>();
		for (final String name : getInAppWorkbookNames()) {
			final String sku = SKU_WORKBOOK_PREFIX + name;
			skuList.add(sku);
		}
		skuList.add(SKU_APK_WORKBOOK);
		skuList.add(SKU_BUNDLE_ALL);

		mIabHelper.queryInventoryAsync(true,
				skuList, new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				// On failure nothing changes, including the queued purchase.
				if (!result.isFailure()) {
					for (final String sku : skuList) {
						final SkuDetails details = inventory.getSkuDetails(sku);
						if (details != null) {
							setInAppItemPrice(sku, details.getPrice());
						}
						final Purchase purchase = inventory.getPurchase(sku);
						// A SKU with no purchase, or with purchase state 1, has its owned flag
						// removed. Each write notifies listeners, so this happens once per queried
						// SKU.
						final boolean installed =
								purchase != null && purchase.getPurchaseState() != 1;
						setInAppItemInstalled(sku, installed);
					}

					// The queued SKU is taken and cleared under the list's lock, then bought
					// outside it by calling purchase directly.
					String sku = null;
					synchronized (mToPurchase) {
						if (mToPurchase.size() == 1) {
							sku = mToPurchase.get(0);
							mToPurchase.clear();
						}
					}
					if (sku != null) {
						purchase(activity, sku);
					}
				}
			}
		});
	}

	/**
	 * Before setup finishes, the SKU is queued, replacing any earlier one. After setup, a workbook
	 * SKU needs its own store price and any other SKU needs some price entry; without one the user
	 * sees the unavailable message. For example, SKU_BUNDLE_ALL lacks the module prefix, so it
	 * only needs its key in mWorkbookPrices.
	 */
	private void purchaseIfReady(final BookshelfActivity activity, final String sku) {
		synchronized (mIabHelperSetupDone) {
			if (mIabHelperSetupDone) {
				String workbookName = null;
				if (sku.startsWith(SKU_WORKBOOK_PREFIX)) {
					workbookName = sku.substring(SKU_WORKBOOK_PREFIX.length());
				}
				boolean available = workbookName != null ? isAvailableForInAppPurchase(workbookName) :
						mWorkbookPrices != null && mWorkbookPrices.containsKey(sku);
				if (available) {
					purchase(activity, sku);
				} else {
					handleError(activity, R.string.inapp_unavailable);
				}
			} else {
				synchronized (mToPurchase) {
					mToPurchase.clear();
					mToPurchase.add(sku);
				}
			}
		}
	}

	/**
	 * The key bytes are the byte-by-byte XOR of the two hex strings, and the result is
	 * Base64-encoded for IabHelper. The second string must be at least as long as the first,
	 * because xorWithKey indexes it at every position of the first.
	 */
	private static IabHelper createIabHelper(Context context) {
		// The billing public key is kept XOR-masked as two hex strings.
		final String hex1 = "33DFFCB89F45404551BEC6F9448CEB9192498B1CFE0AF643E50EA563DBF071141B9D6F1EC1D0846DFA3F99FD8BEB85783E2C5B96B283C72136FABEF0285E374ACB5A6C057851E24A910F4258123756CCA08247D5D5AB07306FFC5D3FEDD1711035B35349BEA87F46678AABC9EC83A1496BD362A2EFC2060F01F83DA5F0F6D0F4CB3BDA978C4D41761AFEC36CF9BC5013F33A6386BDE3CDC1C9FBB79FD08E5BCA3824BC364F79E4B0B7D4B3F894FD05482B370895260AD84C1BA2DFD8BEF8F2D137C073D3A793FC23E3E397273955319C145552615EB79C41B83749548016D5B572A4F9794DDB14E61857251957407463A2E9F7986D1AD9383BAF1C47C68B8D1FE5623D05254C2848AAAE857AEC4FC24E51535942E1C1FC71E30CB882D8D112CE0351BA9B1460";
		final String hex2 = "035DFD9AAF48464C7B388E7FB381EA90934C8B1F7C0BF943D58CA469D97270151B19B7906BA8C8A750A589FDD0F81ADD7F981D43B698F50A9895A081F1CE29A79AC6210DE97C148E80A557273642249C2AEFC0DC5F7138AC178462A20B0C33E0CDDA9AC007885CCB7853E49ADCBE8937C7422F9357A999303E0331AB367C8759C9ED1D7311BAC7DF4E4743E01A1BAEC6E9B88DFC22C9BC93C6CEB8DBD4F96FEA2413997A2E9EB3DF9404AE1E8267C915FF0069328F721FF764487D9224E0A45FF2F7CB44BE92BA3A8751119C4B27BBF350EF8E0C59815114D538E306F28EFF8265018E16C0A7306AEF4DB18F4E51196A0DC9896BAA175D1D224510F1D856C068EEB142C9C8635C9D59DEA96AB2014FB3B739A757D48712D1EE99896340BF8B8F4653B99A1461";
		return new IabHelper(context, Base64.encode(
				xorWithKey(hexStringToByteArray(hex1), hexStringToByteArray(hex2))));
	}

	/**
	 * Each pair of hex digits becomes one byte, high digit first, so "3F" gives 0x3F. An
	 * odd-length string throws StringIndexOutOfBoundsException on its last pair.
	 */
	private static byte[] hexStringToByteArray(String s) {
		final int len = s.length();
		final byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) +
					Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * The output has the input's length. A shorter key throws ArrayIndexOutOfBoundsException, and
	 * a longer key's extra bytes are ignored; for example, 0x0F ^ 0xFF gives 0xF0.
	 */
	private static byte[] xorWithKey(byte[] input, byte[] key) {
		final byte[] out = new byte[input.length];
		for (int i = 0; i < input.length; i++) {
			out[i] = (byte) (input[i] ^ key[i]); // XOR each byte against the key.
		}
		return out;
	}

}
