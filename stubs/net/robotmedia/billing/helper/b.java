// Stand-in for the in-app billing library (robotmedia, obfuscated names): the observer the app
// registers with a_2.a. Its answers arrive on the main thread of its activity.
package net.robotmedia.billing.helper;

import android.app.Activity;

import net.robotmedia.billing.i;

public abstract class b {
	public final Activity activity;

	protected b(Activity activity) {
		this.activity = activity;
	}

	/** True once the stored transactions have been restored. */
	public abstract boolean c();

	public abstract void onBillingChecked(boolean supported);

	public abstract void onPurchaseResponse(i response);

	public abstract void onPurchaseStateChanged();

	public abstract void onTransactionsRestored();
}
