// Stand-in for the project's copy of Google's Play billing v3 helper (talks to the Play Store app, absent here).
package de.seltatec.android.core.utils.billing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

	private final List<String> ownedSkus;
	private final Map<String, SkuDetails> skuMap = new HashMap<>();

	Inventory(List<String> ownedSkus) {
		this.ownedSkus = ownedSkus;
	}

	void addSkuDetails(String sku, SkuDetails details) {
		skuMap.put(sku, details);
	}

	public List<String> getAllOwnedSkus() {
		return ownedSkus;
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}
}
