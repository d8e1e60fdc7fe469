package com.allatia.googleiapv3;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The product details and the owned purchases that a query of the store found. */
public class Inventory {

  private final Map<String, SkuDetails> skuMap = new LinkedHashMap<>();
  private final Map<String, Purchase> purchaseMap = new LinkedHashMap<>();

  /** The details of every product found. */
  public List<SkuDetails> getAllSku() {
    return new ArrayList<>(skuMap.values());
  }

  public Purchase getPurchase(String sku) {
    return purchaseMap.get(sku);
  }

  public boolean hasPurchase(String sku) {
    return purchaseMap.containsKey(sku);
  }

  public void erasePurchase(String sku) {
    purchaseMap.remove(sku);
  }

  public void addPurchase(Purchase purchase) {
    purchaseMap.put(purchase.getSku(), purchase);
  }

  void addSkuDetails(SkuDetails details) {
    skuMap.put(details.getSku(), details);
  }

  List<String> getAllOwnedSkus() {
    return new ArrayList<>(purchaseMap.keySet());
  }
}
