package net.renvifen.hamiapps.sdk.store;

/**
 * Base for items identified by a key
 */
public class IdentifiedItem {
	private String key;

	/**
	 * The key is stored as given and may be null, as ProductDetails passes.
	 */
	public IdentifiedItem(final String key) {
		this.key = key;
	}

	public final String getKey() {
		return key;
	}
}
