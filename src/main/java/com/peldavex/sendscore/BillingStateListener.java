/*
 * Keeps only a reference to its owner and declares no members of its own.
 */
package com.peldavex.sendscore;

import net.robotmedia.billing.Configuration;

/**
 * The configuration StoreBillingHelper registers with the billing library.
 */
final class BillingStateListener implements Configuration
{
    final StoreBillingHelper owner;

    BillingStateListener(StoreBillingHelper owner)
    {
    	this.owner = owner;
    }
}
