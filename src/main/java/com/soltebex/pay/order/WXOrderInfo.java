/*
 * A serializable order record holding two order ids, a product name, price and type, a pay status,
 * a coin count, a user id and origin fields. It also keeps a process-wide static map that finds
 * orders by wxOrderId. addOrderToMap and the lookup both synchronize on ORDER_LOCK, so
 * registrations and lookups made from different threads do not overlap. This class never removes
 * an entry from the map.
 */
package com.soltebex.pay.order;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class WXOrderInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String wxOrderId;
	private String sxOrderId;
	private String productName;
	private float productPrice;
	private int payStatus;
	/**
	 * Defaults to 1 under the no-arg constructor; the five-argument constructor overwrites it.
	 */
	private int productType=1;

	private int goldNumber;// 金币数量
	private String uid;// 用户id
	private String pageFrom;
	private String fromUrl;
	
    /**
     * Being static, the map is shared by all instances and is not part of an instance's serialized
     * form.
     */
    private static Map<String,WXOrderInfo> orderMap=new HashMap<String,WXOrderInfo>();
    /**
     * The single lock that guards every access to orderMap in this class.
     */
    private static final Object ORDER_LOCK = new Object();

	public  String getFromUrl() {
		return fromUrl;
	}

	public  void setFromUrl(String fromUrl) {
		this.fromUrl = fromUrl;
	}
	public WXOrderInfo() {
	}
	public WXOrderInfo(String wxOrderId, String sxOrderId, String productName, float productPrice, int productType) {
		this.wxOrderId = wxOrderId;
		this.sxOrderId = sxOrderId;
		this.productName = productName;
		this.productPrice = productPrice;
		this.productType = productType;
	}
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public String getWxOrderId() {
		return wxOrderId;
	}

	public void setWxOrderId(String wxOrderId) {
		this.wxOrderId = wxOrderId;
	}

	public String getSxOrderId() {
		return sxOrderId;
	}

	public void setSxOrderId(String sxOrderId) {
		this.sxOrderId = sxOrderId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public float getProductPrice() {
		return productPrice;
	}

	public void setProductPrice(float productPrice) {
		this.productPrice = productPrice;
	}

	public int getPayStatus() {
		return payStatus;
	}

	public void setPayStatus(int payStatus) {
		this.payStatus = payStatus;
	}

	public int getProductType() {
		return productType;
	}

	public void setProductType(int productType) {
		this.productType = productType;
	}

	public int getGoldNumber() {
		return goldNumber;
	}

	public void setGoldNumber(int goldNumber) {
		this.goldNumber = goldNumber;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getPageFrom() {
		return pageFrom;
	}

	public void setPageFrom(String pageFrom) {
		this.pageFrom = pageFrom;
	}
	public static void addOrderToMap(WXOrderInfo order) {
        synchronized(ORDER_LOCK) {
            // A second order with the same wxOrderId replaces the first; a null order throws
            // NullPointerException, while a null id is stored under HashMap's null key.
            orderMap.put(order.getWxOrderId(), order);
        }
    }
	  public static WXOrderInfo getWxOrderInfoByWxOrderId(String wxOrderId){
	        // Null or empty ids return null before the lock is taken, so an order stored under
	        // such an id cannot be fetched here.
	        if(TextUtils.isEmpty(wxOrderId)){
	            return null;
	        }
	       synchronized (ORDER_LOCK) { return orderMap.get(wxOrderId); }
	    }
	
}
