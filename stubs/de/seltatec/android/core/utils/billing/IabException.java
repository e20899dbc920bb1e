// Stand-in for the project's copy of Google's Play billing v3 helper (talks to the Play Store app, absent here).
package de.seltatec.android.core.utils.billing;

public class IabException extends Exception {

	private final IabResult result;

	public IabException(IabResult result) {
		super(result.getMessage());
		this.result = result;
	}

	public IabResult getResult() {
		return result;
	}
}
