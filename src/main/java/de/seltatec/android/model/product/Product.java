/*
 * Holds the basic data of a product: article number, name, unit, quantity, order unit quantity and
 * stock information, of which only the article number and name can be read.
 */
package de.seltatec.android.model.product;

public class Product implements Cloneable
{
	public enum ProductStockState
	{
		ProductStockStateUnknown,
		ProductStockStateAvailable,
		ProductStockStateNotAvailable
	}
	
	// basic properties which are common to all products
	private String articleNumber;
	private String name;
	/**
	 * The default unit is the string "Stück".
	 */
	private String unit = "St\u00fcck";
	private int quantity = 1;
	private int orderUnitQuantity = 1;
	
	private ProductStockState stockState = ProductStockState.ProductStockStateUnknown;
	private int stockLevel = -1;
	
	public String getArticleNumber() { return articleNumber; }
	public String getName() { return name; }
}
