/*
 * OpenFeint delegate that holds its GameServiceManager and overrides no delegate callbacks.
 */
package com.peldavex.sendscore;

import com.openfeint.api.OpenFeintDelegate;

final class FeintDelegate extends OpenFeintDelegate
{
    final GameServiceManager owner;

    FeintDelegate(GameServiceManager owner)
    {
    	this.owner = owner;
    }
}
