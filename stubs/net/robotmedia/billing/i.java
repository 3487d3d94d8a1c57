// Stand-in for the in-app billing library (robotmedia, obfuscated names): the answer to a purchase
// request.
package net.robotmedia.billing;

public enum i {
	RESULT_OK, RESULT_USER_CANCELED
}
