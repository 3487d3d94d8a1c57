/*
 * Holds an array of product identifiers under an item whose key the constructor leaves null.
 */
package net.renvifen.hamiapps.sdk.store;

public final class ProductDetails extends IdentifiedItem {
	private String[] productIdentifiers;

	public final String[] getProductIdentifiers() {
		return productIdentifiers;
	}

	protected ProductDetails() {
		super(null);
	}
}
