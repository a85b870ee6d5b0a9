/*
 * Runs one Google Play in-app purchase of the next unowned grid slot out of ten. onCreate builds
 * an IabHelper and starts setup. On success the setup listener queries the inventory. The
 * inventory listener records each owned slot in the static bought_SKUS list and in the app
 * Settings, then either finishes because all ten are owned or launches the purchase flow for the
 * lowest unowned slot. The purchase result comes back through onActivityResult, which lets
 * IabHelper dispatch it to mPurchaseFinishedListener and then finishes the activity.
 */
package org.dalvevio.powergrid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.dalvevio.billing.Base64;
import org.dalvevio.billing.IabHelper;
import org.dalvevio.billing.IabResult;
import org.dalvevio.billing.Inventory;
import org.dalvevio.billing.Purchase;

public class PlayStoreActivity extends Activity {
    /**
     * Number of slot SKUs. It sets the capacity of bought_SKUS, bounds every index loop, and is
     * the count at which the inventory listener reports that every slot is already owned.
     */
    private static final int AVAILABLE_CONSUMABLES = 10;
    private static final boolean DECODE_NEW_KEY = false;
    private static final String GP_APP_KEY = "TUlJQklqQU5CZ2txaGtpRzl3MEJYNKRZLNADS6MSPSQBHCmKQ5cUB2BBBFOcJgFiW8UoDNwzpzCgOcvJWZQ1sepJsXPnJDALmtbqGfihM5d1PEG0JyIIlW3CVQEMci61SYmbQjO7x9GmdIRJuZkhtHXFeGRdQLMiK1N3njtwV2bdbHradC1zU8y9QV8PrXoSee2GqTkaiHhEMmvUXTY3M2OljsJgxgMDCGu1JPKXaOMOJKmtfFkeVIBPFRyPFQBSFbAIXK7UNH8AIrA9xRdpSPRTpIUNGgBiyVVcB7rNBrKjCJ7eQ6CSjnASC9bvG3pUw72PvFCdBry2OzsHcvEtbwhZcooNfdXRK0H1QuEkvybjNOOgB2Z6DkADUQvevfMJBQt3GAiUggKpRHy1xXzohr95QBYWmXTqV6ARO0tDyJRqyJxdJNX0UC16X2FWHn4wSQFwllIFzfUCE2ERYFTEGBjdLaX0vIoHBTn5XDRyIiE9X6Z4MIZiJIDwZ9ncVkq8uTFFFBDPMKV=";
    /**
     * Request code passed to launchPurchaseFlow; handleActivityResult in onActivityResult matches
     * results against it.
     */
    static final int RC_REQUEST = 10001;
    private static final String SKU_001 = "dalvevio_iap_slot_001";
    private static final String SKU_002 = "dalvevio_iap_slot_002";
    private static final String SKU_003 = "dalvevio_iap_slot_003";
    private static final String SKU_004 = "dalvevio_iap_slot_004";
    private static final String SKU_005 = "dalvevio_iap_slot_005";
    private static final String SKU_006 = "dalvevio_iap_slot_006";
    private static final String SKU_007 = "dalvevio_iap_slot_007";
    private static final String SKU_008 = "dalvevio_iap_slot_008";
    private static final String SKU_009 = "dalvevio_iap_slot_009";
    private static final String SKU_010 = "dalvevio_iap_slot_010";
    private static final boolean _DEBUG_MODE = false;
    private static final boolean _RESET_PURCHASES = false;
    private static final boolean _RESET_PURCHASES_JUST_ONE = false;
    /**
     * Set to the current instance in onCreate; the listeners use it to show toasts, to finish the
     * activity and as the activity that hosts the purchase flow.
     */
    private static Activity ACTIVITY = null;
    /**
     * Slot flags where index 0 to 9 stands for SKU_001 to SKU_010. The list is static, so it is
     * shared across instances, and onCreate must fill it before any listener calls set, because
     * set fails on an index the list does not yet hold.
     */
    private static final ArrayList<Boolean> bought_SKUS = new ArrayList(AVAILABLE_CONSUMABLES);
    private IabHelper mHelper = null;
    /**
     * Replaced by the inventory's owned SKU list once the query succeeds; its size is taken as the
     * number of slots already bought.
     */
    private List<String> ownedSKUs = new ArrayList();
    IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        public void onIabSetupFinished(IabResult result) {
            // On a failed setup no branch runs, so no query is made and the activity stays open.
            if (result.isSuccess()) {
                try {
                    // Clears the helper's in-progress flag so it accepts queryInventoryAsync right
                    // after setup.
                    PlayStoreActivity.this.setAsyncTaskEndFlag();
                    PlayStoreActivity.this.getHelper().queryInventoryAsync(PlayStoreActivity.this.mGotInventoryListener);
                } catch (Exception e) {
                    // Any exception from starting the query closes the activity.
                    PlayStoreActivity.ACTIVITY.finish();
                }
            }
        }
    };
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            // In IabHelper, negative response codes are the helper's own errors rather than store
            // responses; they end the activity without touching the inventory.
            if (result.getResponse() < 0) {
                PlayStoreActivity.ACTIVITY.finish();
            } else if (inv != null) {
                new ArrayList();
                PlayStoreActivity.this.ownedSKUs = inv.getAllOwnedSkus();
                Settings xSet = PowerGridApp.GetSettings();
                // Each owned SKU is compared against all ten names, so a SKU outside the ten sets
                // no flag and no setting.
                for (int i = 0; i < PlayStoreActivity.this.ownedSKUs.size(); i++) {
                    if (((String) PlayStoreActivity.this.ownedSKUs.get(i)).equals(PlayStoreActivity.SKU_001)) {
                        PlayStoreActivity.bought_SKUS.set(0, Boolean.valueOf(true));
                        // Persists ownership under product.tabs.N, where N is the slot number.
                        // This is the same key the purchase listener writes.
                        xSet.Put("product.tabs.1", Boolean.valueOf(true));
                    }
                    if (((String) PlayStoreActivity.this.ownedSKUs.get(i)).equals(PlayStoreActivity.SKU_002)) {
                        PlayStoreActivity.bought_SKUS.set(1, Boolean.valueOf(true));
                        xSet.Put("product.tabs.2", Boolean.valueOf(true));
                    }
                    if (((String) PlayStoreActivity.this.ownedSKUs.get(i)).equals(PlayStoreActivity.SKU_003)) {
                        PlayStoreActivity.bought_SKUS.set(2, Boolean.valueOf(true));
                        xSet.Put("product.tabs.3", Boolean.valueOf(true));
                    }
                    if (((String) PlayStoreActivity.this.ownedSKUs.get(i)).equals(PlayStoreActivity.SKU_004)) {
                        PlayStoreActivity.bought_SKUS.set(3, Boolean.valueOf(true));
                        xSet.Put("product.tabs.4", Boolean.valueOf(true));
                    }
                    if (((String) PlayStoreActivity.this.ownedSKUs.get(i)).equals(PlayStoreActivity.SKU_005)) {
                        PlayStoreActivity.bought_SKUS.set(4, Boolean.valueOf(true));
                        xSet.Put("product.tabs.5", Boolean.valueOf(true));
                    }
                    if (((String) PlayStoreActivity.this.ownedSKUs.get(i)).equals(PlayStoreActivity.SKU_006)) {
                        PlayStoreActivity.bought_SKUS.set(5, Boolean.valueOf(true));
                        xSet.Put("product.tabs.6", Boolean.valueOf(true));
                    }
                    if (((String) PlayStoreActivity.this.ownedSKUs.get(i)).equals(PlayStoreActivity.SKU_007)) {
                        PlayStoreActivity.bought_SKUS.set(6, Boolean.valueOf(true));
                        xSet.Put("product.tabs.7", Boolean.valueOf(true));
                    }
                    if (((String) PlayStoreActivity.this.ownedSKUs.get(i)).equals(PlayStoreActivity.SKU_008)) {
                        PlayStoreActivity.bought_SKUS.set(7, Boolean.valueOf(true));
                        xSet.Put("product.tabs.8", Boolean.valueOf(true));
                    }
                    if (((String) PlayStoreActivity.this.ownedSKUs.get(i)).equals(PlayStoreActivity.SKU_009)) {
                        PlayStoreActivity.bought_SKUS.set(8, Boolean.valueOf(true));
                        xSet.Put("product.tabs.9", Boolean.valueOf(true));
                    }
                    if (((String) PlayStoreActivity.this.ownedSKUs.get(i)).equals(PlayStoreActivity.SKU_010)) {
                        PlayStoreActivity.bought_SKUS.set(9, Boolean.valueOf(true));
                        xSet.Put("product.tabs.10", Boolean.valueOf(true));
                    }
                    // Inside the loop, so the grid limit is recomputed once per owned SKU; with
                    // nothing owned it is not called here.
                    PowerGridApp.Get().UpdateCustomGridLimit();
                }
                // With all ten slots owned, the user is told so and the activity closes without a
                // purchase flow.
                if (PlayStoreActivity.ACTIVITY == null || PlayStoreActivity.this.ownedSKUs.size() == PlayStoreActivity.AVAILABLE_CONSUMABLES) {
                    if (PlayStoreActivity.this.ownedSKUs.size() == PlayStoreActivity.AVAILABLE_CONSUMABLES) {
                        Toast.makeText(PlayStoreActivity.ACTIVITY.getApplicationContext(), "You already own the maximum number of " + String.valueOf(PlayStoreActivity.AVAILABLE_CONSUMABLES) + " slots.", 1).show();
                        PlayStoreActivity.ACTIVITY.finish();
                        return;
                    }
                    return;
                } else if (PlayStoreActivity.this.ownedSKUs.size() >= 0 && PlayStoreActivity.this.ownedSKUs.size() < PlayStoreActivity.AVAILABLE_CONSUMABLES) {
                    boolean check;
                    int SKUSize = PlayStoreActivity.this.ownedSKUs.size();
                    int getNextItem = PlayStoreActivity.this.returnFirstFalseItemIndex();
                    if (getNextItem == SKUSize) {
                        check = true;
                    } else {
                        check = false;
                    }
                    if (check) {
                        // In this branch size+1 and getNextItem+1 are the same number, so both
                        // calls ask for the lowest unowned slot.
                        PlayStoreActivity.this.getHelper().launchPurchaseFlow(PlayStoreActivity.ACTIVITY, PlayStoreActivity.this.getSKU(PlayStoreActivity.this.ownedSKUs.size() + 1), PlayStoreActivity.RC_REQUEST, PlayStoreActivity.this.mPurchaseFinishedListener);
                    } else {
                        PlayStoreActivity.this.getHelper().launchPurchaseFlow(PlayStoreActivity.ACTIVITY, PlayStoreActivity.this.getSKU(getNextItem + 1), PlayStoreActivity.RC_REQUEST, PlayStoreActivity.this.mPurchaseFinishedListener);
                    }
                }
            } else {
                PlayStoreActivity.ACTIVITY.finish();
            }
        }
    };
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // A failed or cancelled purchase changes nothing here; onActivityResult still closes
            // the activity.
            if (!result.isFailure() && PlayStoreActivity.this.verifyDeveloperPayload(purchase)) {
                // p starts at 1 and grows by one for each SKU check that does not match, so at the
                // matching check it equals that slot's number. For SKU_004, the misses at 001, 002
                // and 003 raise p to 4, and the toast reads 4/10.
                int p = 1;
                // Clears the helper's in-progress flag now that the purchase flow has ended.
                PlayStoreActivity.this.setAsyncTaskEndFlag();
                Settings xSet = PowerGridApp.GetSettings();
                if (purchase.getSku().equals(PlayStoreActivity.SKU_001)) {
                    PlayStoreActivity.bought_SKUS.set(0, Boolean.valueOf(true));
                    xSet.Put("product.tabs.1", Boolean.valueOf(true));
                    PlayStoreActivity.this.makeAToast(1, PlayStoreActivity.AVAILABLE_CONSUMABLES);
                } else {
                    p = 1 + 1;
                }
                if (purchase.getSku().equals(PlayStoreActivity.SKU_002)) {
                    PlayStoreActivity.bought_SKUS.set(1, Boolean.valueOf(true));
                    xSet.Put("product.tabs.2", Boolean.valueOf(true));
                    PlayStoreActivity.this.makeAToast(p, PlayStoreActivity.AVAILABLE_CONSUMABLES);
                } else {
                    p++;
                }
                if (purchase.getSku().equals(PlayStoreActivity.SKU_003)) {
                    PlayStoreActivity.bought_SKUS.set(2, Boolean.valueOf(true));
                    xSet.Put("product.tabs.3", Boolean.valueOf(true));
                    PlayStoreActivity.this.makeAToast(p, PlayStoreActivity.AVAILABLE_CONSUMABLES);
                } else {
                    p++;
                }
                if (purchase.getSku().equals(PlayStoreActivity.SKU_004)) {
                    PlayStoreActivity.bought_SKUS.set(3, Boolean.valueOf(true));
                    xSet.Put("product.tabs.4", Boolean.valueOf(true));
                    PlayStoreActivity.this.makeAToast(p, PlayStoreActivity.AVAILABLE_CONSUMABLES);
                } else {
                    p++;
                }
                if (purchase.getSku().equals(PlayStoreActivity.SKU_005)) {
                    PlayStoreActivity.bought_SKUS.set(4, Boolean.valueOf(true));
                    xSet.Put("product.tabs.5", Boolean.valueOf(true));
                    PlayStoreActivity.this.makeAToast(p, PlayStoreActivity.AVAILABLE_CONSUMABLES);
                } else {
                    p++;
                }
                if (purchase.getSku().equals(PlayStoreActivity.SKU_006)) {
                    PlayStoreActivity.bought_SKUS.set(5, Boolean.valueOf(true));
                    xSet.Put("product.tabs.6", Boolean.valueOf(true));
                    PlayStoreActivity.this.makeAToast(p, PlayStoreActivity.AVAILABLE_CONSUMABLES);
                } else {
                    p++;
                }
                if (purchase.getSku().equals(PlayStoreActivity.SKU_007)) {
                    PlayStoreActivity.bought_SKUS.set(6, Boolean.valueOf(true));
                    xSet.Put("product.tabs.7", Boolean.valueOf(true));
                    PlayStoreActivity.this.makeAToast(p, PlayStoreActivity.AVAILABLE_CONSUMABLES);
                } else {
                    p++;
                }
                if (purchase.getSku().equals(PlayStoreActivity.SKU_008)) {
                    PlayStoreActivity.bought_SKUS.set(7, Boolean.valueOf(true));
                    xSet.Put("product.tabs.8", Boolean.valueOf(true));
                    PlayStoreActivity.this.makeAToast(p, PlayStoreActivity.AVAILABLE_CONSUMABLES);
                } else {
                    p++;
                }
                if (purchase.getSku().equals(PlayStoreActivity.SKU_009)) {
                    PlayStoreActivity.bought_SKUS.set(8, Boolean.valueOf(true));
                    xSet.Put("product.tabs.9", Boolean.valueOf(true));
                    PlayStoreActivity.this.makeAToast(p, PlayStoreActivity.AVAILABLE_CONSUMABLES);
                } else {
                    p++;
                }
                if (purchase.getSku().equals(PlayStoreActivity.SKU_010)) {
                    PlayStoreActivity.bought_SKUS.set(9, Boolean.valueOf(true));
                    xSet.Put("product.tabs.10", Boolean.valueOf(true));
                    PlayStoreActivity.this.makeAToast(p, PlayStoreActivity.AVAILABLE_CONSUMABLES);
                } else {
                    int i = p + 1;
                }
                // Recomputed once after the purchased slot's setting has been written.
                PowerGridApp.Get().UpdateCustomGridLimit();
                // Tells TabsActivity that a purchase happened in this session.
                TabsActivity.setPurchasedSomething(true);
            }
        }
    };
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            PlayStoreActivity.this.setAsyncTaskEndFlag();
            Toast.makeText(PlayStoreActivity.ACTIVITY, "DEBUG RESET DONE", 1).show();
            PlayStoreActivity.ACTIVITY.finish();
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the layout shown while setup, the inventory query and the purchase flow run.
        setContentView(R.layout.activity_play_store);
        ACTIVITY = this;
        // Puts false at indices 0 to 9 so that the listeners' set calls and
        // returnFirstFalseItemIndex have entries to work on.
        for (int i = 0; i < AVAILABLE_CONSUMABLES; i++) {
            bought_SKUS.add(i, Boolean.valueOf(false));
        }
        // Base64-decodes the stored key and passes the resulting text to IabHelper as its key
        // string.
        String base64EncodedPublicKey = new String(Base64.decode(GP_APP_KEY));
        this.mHelper = new IabHelper(this, base64EncodedPublicKey);
        // Starts the chain: setup, then inventory, then purchase, each step triggered from the
        // previous listener.
        getHelper().startSetup(this.mOnIabSetupFinishedListener);
    }

    public void onDestroy() {
        // Releases the helper's billing connection; the field is then nulled so that getHelper
        // returns null and setAsyncTaskEndFlag does nothing afterwards.
        if (this.mHelper != null) {
            this.mHelper.dispose();
        }
        this.mHelper = null;
        super.onDestroy();
    }

    /**
     * True from onCreate until onDestroy, while a helper exists.
     */
    public boolean isSetUp() {
        return getHelper() != null;
    }

    protected IabHelper getHelper() {
        return this.mHelper;
    }

    /**
     * IabHelper allows one async operation at a time; flagEndAsync marks the current one finished
     * so the next can start. It is skipped once the helper has been disposed.
     */
    void setAsyncTaskEndFlag() {
        if (getHelper() != null) {
            getHelper().flagEndAsync();
        }
    }

    boolean verifyDeveloperPayload(Purchase p) {
        return true;
    }

    /**
     * Maps slot numbers 1 to 10 to their SKUs; any other value gives null. The inventory listener
     * passes a first-false index plus 1, which falls in that range when fewer than ten slots are
     * flagged.
     */
    private String getSKU(int i) {
        switch (i) {
            case 1:
                return SKU_001;
            case 2:
                return SKU_002;
            case 3:
                return SKU_003;
            case 4:
                return SKU_004;
            case 5:
                return SKU_005;
            case 6:
                return SKU_006;
            case 7:
                return SKU_007;
            case 8:
                return SKU_008;
            case 9:
                return SKU_009;
            case 10:
                return SKU_010;
            default:
                return null;
        }
    }

    private final boolean checkCorrectNumberOfItemsBought(int input) {
        int counter = 0;
        for (int i = 0; i < AVAILABLE_CONSUMABLES; i++) {
            if (((Boolean) bought_SKUS.get(i)).booleanValue()) {
                counter++;
            }
        }
        if (counter == input) {
            return true;
        }
        return false;
    }

    /**
     * Gives the lowest slot index not yet flagged as bought, or -1 when all ten are flagged.
     */
    private int returnFirstFalseItemIndex() {
        for (int i = 0; i < AVAILABLE_CONSUMABLES; i++) {
            if (!((Boolean) bought_SKUS.get(i)).booleanValue()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds text such as "4/10 slots bought. Thank you..." from the slot number and the total,
     * and shows it as a long toast on the current activity.
     */
    private void makeAToast(int inputValue, int maxValue) {
        Toast.makeText(ACTIVITY, new StringBuilder(String.valueOf(String.valueOf(inputValue))).append("/").append(String.valueOf(maxValue)).append(" slots bought. Thank you...").toString(), 1).show();
    }

    /**
     * Receives the result of the purchase screen started by launchPurchaseFlow.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("IAP", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // When the helper recognises the request code, it parses the result and calls
        // mPurchaseFinishedListener, after which this screen closes. Results it does not handle go
        // to the default implementation.
        if (getHelper().handleActivityResult(requestCode, resultCode, data)) {
            ACTIVITY.finish();
            Log.d("IAP", "onActivityResult handled by IABUtil.");
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
