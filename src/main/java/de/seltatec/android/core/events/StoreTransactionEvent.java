/*
 * Plain carrier for one in-app store purchase event: its type, the product and order ids, and a
 * message, each set and read through accessors with no checks.
 */
package de.seltatec.android.core.events;

public class StoreTransactionEvent {
	
	private StoreEventType eventType;
	private String productId;
	private String orderId;
	private String message;

	/**
	 * Each purchase kind (single issue, subscription, native subscription) has an initiated, a
	 * success and an error stage.
	 */
	public enum StoreEventType {
		PURCHASE_SINGLE_ISSUE_INITIATED,
		PURCHASE_SINGLE_ISSUE_SUCCESS,
		PURCHASE_SINGLE_ISSUE_ERROR,
		PURCHASE_SUBSCRIPTION_INITIATED,
		PURCHASE_SUBSCRIPTION_SUCCESS,
		PURCHASE_SUBSCRIPTION_ERROR,
		PURCHASE_NATIVE_SUBSCRIPTION_INITIATED,
		PURCHASE_NATIVE_SUBSCRIPTION_SUCCESS,
		PURCHASE_NATIVE_SUBSCRIPTION_ERROR
	}

	public StoreEventType getEventType() {
		return eventType;
	}

	public void setEventType(StoreEventType eventType) {
		this.eventType = eventType;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductId() {
		return productId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

}
