package net.renvifen.hamiapps.sdk.store;

public final class ProductDetails extends IdentifiedItem {
	private String[] names;

	public final String[] getNames() {
		return names;
	}

	/**
	 * Passes a null key, so getKey always returns null here.
	 */
	protected ProductDetails() {
		super(null);
	}
}
