package net.renvifen.hamiapps.sdk.store;

public final class TransactionInfo extends IdentifiedItem {
	private String name;
	private String code;

	/**
	 * Fields are set only here and have no setters.
	 */
	public TransactionInfo(final String key, final String name, final String code) {
		super(key);

		this.name = name;
		this.code = code;
	}

	public final String getName() {
		return name;
	}

	public final String getCode() {
		return code;
	}
}
