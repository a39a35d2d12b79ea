// Stands in for the platform billing service: it takes no payment and always answers unpaid.
package com.valvodex.stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Stands in for the platform billing service. A purchase request answers on the main looper with
 * the result an activity would receive from the payment screen. This stand-in takes no payment:
 * every purchase answers unpaid (cancelled). Only test code may replace the biller.
 */
public class StubBilling {

	public static final String EXTRA_PRODUCT_ID = "productId";

	public interface Biller {
		boolean charge(String productId);
	}

	public interface ResultListener {
		void onResult(int requestCode, int resultCode, Intent data);
	}

	// Package-private: replaced only by tests placed in this package.
	static Biller biller = productId -> false;

	static final Set<String> paidProducts = new HashSet<>();

	public static void requestPurchase(final String productId, final int requestCode, final ResultListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> {
			boolean paid = biller.charge(productId);
			if (paid) {
				paidProducts.add(productId);
			}
			Intent data = new Intent().putExtra(EXTRA_PRODUCT_ID, productId);
			listener.onResult(requestCode, paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
		});
	}

	/**
	 * Whether the service took a payment for the product.
	 */
	public static boolean isPurchased(String productId) {
		return paidProducts.contains(productId);
	}
}
