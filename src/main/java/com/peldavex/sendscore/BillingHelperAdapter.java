/*
 * Adapts the billing library's observer base class to StoreBillingHelper. Each callback passes
 * straight to the owner, and the restored flag lives on the owner, so both sides read the same
 * value.
 */
package com.peldavex.sendscore;

import android.app.Activity;

import net.robotmedia.billing.helper.b;
import net.robotmedia.billing.i;

/**
 * Observer registered with the billing library; hands each of its answers to the owner.
 */
final class BillingHelperAdapter extends b
{
    final StoreBillingHelper owner;

    BillingHelperAdapter(StoreBillingHelper owner, Activity activity)
    {
    	super(activity);
    	this.owner = owner;
    }

    /**
     * True once the transactions have been restored, so onBillingChecked restores them only once.
     */
    @Override
    public final boolean c()
    {
    	return owner.restored;
    }

    @Override
    public final void onBillingChecked(boolean supported)
    {
    	owner.onBillingChecked(supported);
    }

    @Override
    public final void onPurchaseResponse(i response)
    {
    	owner.onBillingResponse(response);
    }

    @Override
    public final void onPurchaseStateChanged()
    {
    	owner.refreshPurchases();
    }

    @Override
    public final void onTransactionsRestored()
    {
    	owner.restored = true;
    }
}
