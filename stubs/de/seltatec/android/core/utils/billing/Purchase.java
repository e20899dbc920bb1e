// Stand-in for the project's copy of Google's Play billing v3 helper (talks to the Play Store app, absent here).
package de.seltatec.android.core.utils.billing;

public class Purchase {

	private final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
