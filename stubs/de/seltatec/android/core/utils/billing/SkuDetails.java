// Stand-in for the project's copy of Google's Play billing v3 helper (talks to the Play Store app, absent here).
package de.seltatec.android.core.utils.billing;

public class SkuDetails {

	private final String price;

	SkuDetails(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}
}
