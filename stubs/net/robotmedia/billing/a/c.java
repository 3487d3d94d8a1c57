// Stand-in for the in-app billing library (robotmedia, obfuscated names): a stored purchase, its
// product id (e) and state (f).
package net.robotmedia.billing.a;

public final class c {
	public final String e;
	public final d f;

	public c(String productId, d state) {
		this.e = productId;
		this.f = state;
	}
}
