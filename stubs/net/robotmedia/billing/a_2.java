// Stand-in for the in-app billing library (robotmedia, obfuscated names): its controller. Billing
// answers unpaid: it is supported, nothing is stored as bought and a purchase request is answered
// as cancelled. Answers are posted to each observer's main thread, as the store's would arrive.
// Only a test's own call to recordPurchaseForTest stores a purchase.
package net.robotmedia.billing;

import android.content.Context;
import android.os.Handler;

import net.robotmedia.billing.a.c;
import net.robotmedia.billing.a.d;
import net.robotmedia.billing.helper.b;

import java.util.ArrayList;
import java.util.List;

public final class a_2 {
	private static final ArrayList<b> observers = new ArrayList<b>();
	private static final ArrayList<c> purchases = new ArrayList<c>();

	/** Forgets the registered observers. */
	public static void b() {
		observers.clear();
	}

	public static void a(Configuration configuration) {
	}

	public static void a(b observer) {
		observers.add(observer);
	}

	/** Checks billing support; each observer is told that it is supported. */
	public static void a(Context context) {
		for (final b observer : observers) {
			post(observer, () -> observer.onBillingChecked(true));
		}
	}

	/** The stored purchases. */
	public static List<c> b(Context context) {
		return new ArrayList<c>(purchases);
	}

	/** Requests a purchase; nothing can be paid here, so the user did not buy it. */
	public static void b(Context context, String productId) {
		for (final b observer : observers) {
			post(observer, () -> observer.onPurchaseResponse(i.RESULT_USER_CANCELED));
		}
	}

	/** Restores transactions: the stored purchases are already what b(Context) returns. */
	public static void c(Context context) {
		for (final b observer : observers) {
			post(observer, () -> observer.onTransactionsRestored());
		}
	}

	/** Test use only (no main code calls it): stores productId as bought and tells the observers. */
	public static void recordPurchaseForTest(String productId) {
		purchases.add(new c(productId, d.PURCHASED));
		for (final b observer : observers) {
			post(observer, () -> observer.onPurchaseStateChanged());
		}
	}

	private static void post(b observer, Runnable answer) {
		new Handler(observer.activity.getMainLooper()).post(answer);
	}
}
