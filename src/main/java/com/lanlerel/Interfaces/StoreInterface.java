/*
 * Declares the store operations a concrete backend must supply: SKU lookup, inventory, purchase,
 * ownership checks, consumption and downloads, most reporting back through a caller-supplied
 * callback index rather than a return value.
 */
package com.lanlerel.Interfaces;

import com.lanlerel.px.PXInterface;

public abstract class StoreInterface extends PXInterface
{	
	
	public abstract void querySkuInfo(String sku, int callbackIndex);
	public abstract void querySkuListInfo(String[] sku, int callbackIndex);
	public abstract void queryInventory(int callbackIndex);
	public abstract void purchase(String sku, String hash, int callbackIndex);
	public abstract void isPurchased(String sku, int callbackIndex);	
	/**
	 * Overload of the callback version above that hands the answer back directly.
	 */
	public abstract boolean isPurchased(String sku);
	public abstract void consume(String sku, int callbackIndex);
	public abstract void download(int callbackIndex, int progressCallbackIndex, String url, String header, String outputFile, boolean isVideo);
	public boolean isAmazonStore() { return false; }

	@Override
	public String getTypeName() { return "Store"; }

}
