package com.lanlerel.Interfaces;

public class GoogleStoreInterface extends StoreInterface
{
	public void querySkuInfo(String sku, int callbackIndex) {}
	public void querySkuListInfo(String[] sku, int callbackIndex) {}
	public void queryInventory(int callbackIndex) {}
	public void purchase(String sku, String hash, int callbackIndex) {}
	public void isPurchased(String sku, int callbackIndex) {}
	public boolean isPurchased(String sku) { return false; }
	public void consume(String sku, int callbackIndex) {}
	public void download(int callbackIndex, int progressCallbackIndex, String url, String header, String outputFile, boolean isVideo) {}
}
