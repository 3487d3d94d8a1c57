// Stand-in for the in-app billing library (robotmedia, obfuscated names): its controller. Billing
// answers unpaid: it is supported, nothing is stored as bought and a purchase request is answered
// as cancelled. Answers are posted to each observer's main thread, as the store's would arrive.
// Only a test's own call to recordPurchaseForTest stores a purchase, in the application's data as
// the library keeps its transactions; a request for a product so stored is answered as bought.
package net.robotmedia.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import net.robotmedia.billing.a.c;
import net.robotmedia.billing.a.d;
import net.robotmedia.billing.helper.b;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class a_2 {
	private static final ArrayList<b> observers = new ArrayList<b>();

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
		ArrayList<c> purchases = new ArrayList<c>();
		for (String productId : stored(context)) {
			purchases.add(new c(productId, d.PURCHASED));
		}
		return purchases;
	}

	/** Requests a purchase; nothing can be paid here, so only a product a test stored is bought. */
	public static void b(Context context, String productId) {
		final i answer = stored(context).contains(productId) ? i.RESULT_OK : i.RESULT_USER_CANCELED;
		for (final b observer : observers) {
			post(observer, () -> observer.onPurchaseResponse(answer));
		}
	}

	/** Restores transactions: the stored purchases are already what b(Context) returns. */
	public static void c(Context context) {
		for (final b observer : observers) {
			post(observer, () -> observer.onTransactionsRestored());
		}
	}

	/**
	 * Test use only (no main code calls it): stores productId as bought in the data of the
	 * registered observers' application and tells the observers.
	 */
	public static void recordPurchaseForTest(String productId) {
		for (final b observer : observers) {
			Set<String> purchases = new HashSet<String>(stored(observer.activity));
			purchases.add(productId);
			store(observer.activity).edit().putStringSet("purchased", purchases).commit();
			post(observer, () -> observer.onPurchaseStateChanged());
		}
	}

	private static SharedPreferences store(Context context) {
		return context.getApplicationContext().getSharedPreferences("billing_transactions", Context.MODE_PRIVATE);
	}

	private static Set<String> stored(Context context) {
		return store(context).getStringSet("purchased", new HashSet<String>());
	}

	private static void post(b observer, Runnable answer) {
		new Handler(observer.activity.getMainLooper()).post(answer);
	}
}
