package org.dalvevio.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Billing stand-in for the in-app billing helper. No billing service is reached: setup succeeds,
 * the inventory owns nothing and every purchase flow ends unpaid with a failure result. Only a
 * test's own call to setOwnedSkusForTest or setPurchasePaidForTest changes that.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	private static List<String> ms_asOwned = new ArrayList<String>();
	private static boolean ms_bPurchasePaid = false;
	private static String ms_sLastPurchaseSku = null;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	public IabHelper(Context p_xContext, String p_sPublicKey) {
	}

	/** For tests only: the SKUs the inventory reports as owned. */
	public static void setOwnedSkusForTest(List<String> p_asOwned) {
		ms_asOwned = new ArrayList<String>(p_asOwned);
	}

	/** For tests only: whether purchase flows end paid. */
	public static void setPurchasePaidForTest(boolean p_bPaid) {
		ms_bPurchasePaid = p_bPaid;
	}

	/** For tests only: back to unpaid, nothing owned, no purchase flow started. */
	public static void resetForTest() {
		ms_asOwned = new ArrayList<String>();
		ms_bPurchasePaid = false;
		ms_sLastPurchaseSku = null;
	}

	/** The SKU of the last purchase flow started, or null. */
	public static String getLastPurchaseSku() {
		return ms_sLastPurchaseSku;
	}

	public void startSetup(OnIabSetupFinishedListener p_xListener) {
		p_xListener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener p_xListener) {
		p_xListener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed."), new Inventory(ms_asOwned));
	}

	public void launchPurchaseFlow(Activity p_xActivity, String p_sSku, int p_iRequestCode, OnIabPurchaseFinishedListener p_xListener) {
		ms_sLastPurchaseSku = p_sSku;
		if (ms_bPurchasePaid) {
			p_xListener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchased."), new Purchase(p_sSku));
		} else {
			p_xListener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Not paid."), null);
		}
	}

	/** Flows end at once here, so no activity result is ever the helper's. */
	public boolean handleActivityResult(int p_iRequestCode, int p_iResultCode, Intent p_xData) {
		return false;
	}

	public void flagEndAsync() {
	}

	public void dispose() {
	}
}
