// Stand-in for the in-app billing library (robotmedia, obfuscated names): the state of a stored
// purchase.
package net.robotmedia.billing.a;

public enum d {
	PURCHASED
}
