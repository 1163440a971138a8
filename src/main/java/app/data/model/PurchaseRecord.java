/*
 * Builds records of a book-related payment event, with method 1, 2 or 3 as in the field comment.
 * The private createByX factories set the book id, method, source and a "yyyy-MM-dd HH:mm:ss"
 * stamp of the current time. The createByX2 layer adds an extra-data string, and the public
 * createByX3 layer builds that string from a string map as Gson JSON. Money and gold keep their
 * default of 0 unless set.
 */
package app.data.model;

import common.DateUtil2;
import common.GsonUtil;

import com.pelverix.model.Book;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PurchaseRecord implements Serializable{

	private static final long serialVersionUID = 1L;

	private String bookId;
	
	//1购买；2充值；3vip
	private int method;
	
	private String mapStr;
	
	//活动来源
	private String source;
	
	//时间
	private String sourceDate;
	
	//money金额
	private float money;
	
	//活动来源书币
	private int gold;
	
	/**
	 * Differs from createByVip and createByBuy only in the method value, 2 here, 3 and 1 there.
	 */
	private static PurchaseRecord createByRecharge(String bookId,String source){
		PurchaseRecord purchaseRecord=new PurchaseRecord();
		purchaseRecord.setBookId(bookId);
		purchaseRecord.setMethod(2);
		purchaseRecord.setSource(source);
		purchaseRecord.setSourceDate(DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
		return purchaseRecord;
	}
	
	private static PurchaseRecord createByVip(String bookId,String source){
		PurchaseRecord purchaseRecord=new PurchaseRecord();
		purchaseRecord.setBookId(bookId);
		purchaseRecord.setMethod(3);
		purchaseRecord.setSource(source);
		purchaseRecord.setSourceDate(DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
		return purchaseRecord;
	}
	
	private static PurchaseRecord createByBuy(String bookId,String source){
		PurchaseRecord purchaseRecord=new PurchaseRecord();
		purchaseRecord.setBookId(bookId);
		purchaseRecord.setMethod(1);
		purchaseRecord.setSource(source);
		purchaseRecord.setSourceDate(DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
		return purchaseRecord;
	}
	
	

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}



	public int getMethod() {
		return method;
	}

	public void setMethod(int method) {
		this.method = method;
	}

	public String getSource() {
		return source;
	}

	/**
	 * Returns this so calls chain, e.g. createByBuy3(id, src, null).setMoney(6f).setGold(600);
	 * setBookId, setMethod and setMapStr return void and cannot be chained.
	 */
	public PurchaseRecord setSource(String source) {
		this.source = source;
		return this;
	}

	public String getSourceDate() {
		return sourceDate;
	}

	public PurchaseRecord setSourceDate(String sourceDate) {
		this.sourceDate = sourceDate;
		return this;
	}

	

	public float getMoney() {
		return money;
	}

	public PurchaseRecord setMoney(float money) {
		this.money = money;
		return this;
	}

	public int getGold() {
		return gold;
	}

	public PurchaseRecord setGold(int gold) {
		this.gold = gold;
		return this;
	}

	public String getMapStr() {
		return mapStr;
	}

	public void setMapStr(String mapStr) {
		this.mapStr = mapStr;
	}
	
	private static PurchaseRecord createByRecharge2(String bookId,String source,String mapStr){
		PurchaseRecord purchaseRecord=createByRecharge(bookId,source);
		purchaseRecord.setMapStr(mapStr);
		return purchaseRecord;
	}
	
	private static PurchaseRecord createByVip2(String bookId,String source,String mapStr){
		PurchaseRecord purchaseRecord=createByVip(bookId,source);
		purchaseRecord.setMapStr(mapStr);
		return purchaseRecord;
	}
	
	private static PurchaseRecord createByBuy2(String bookId,String source,String mapStr){
		PurchaseRecord purchaseRecord=createByBuy(bookId,source);
		purchaseRecord.setMapStr(mapStr);
		return purchaseRecord;
	}
	
	public static PurchaseRecord createByRecharge3(String bookId,String source,Map<String,String> map1){
		String mapStr=null;
		// A null map leaves mapStr null, while an empty map still serialises to "{}".
		if(map1!=null){
			mapStr=GsonUtil.getGson().toJson(map1);
		}
		return createByRecharge2(bookId,source,mapStr);
	}
	
	/**
	 * Merges map1 into the map from the book's getFromMap, with map1 winning on duplicate keys,
	 * and takes the source from getFromSource rather than from a parameter. A null book returns
	 * null. Otherwise mapStr is always JSON, at least "{}" when both maps are missing or empty.
	 */
	public static PurchaseRecord createByRecharge3(Book oBook,Map<String,String> map1){
		PurchaseRecord purchaseRecord=null;
		if(oBook!=null){
			Map<String,String> extMap=oBook.getFromMap();
			if(extMap==null){
				extMap=new HashMap<String,String>();
			}
			if(map1!=null && map1.size()>0){
				extMap.putAll(map1);
			}
			String bookId=oBook.getBookID();
			String fromSource=oBook.getFromSource();
			purchaseRecord=createByRecharge2(bookId,fromSource,GsonUtil.getGson().toJson(extMap));
		}
		return purchaseRecord;
	}
	
	public static PurchaseRecord createByVip3(String bookId,String source,Map<String,String> map1){
		String mapStr=null;
		if(map1!=null){
			mapStr=GsonUtil.getGson().toJson(map1);
		}
		return createByVip2(bookId,source,mapStr);
	}
	
	public static PurchaseRecord createByBuy3(String bookId,String source,Map<String,String> map1){
		String mapStr=null;
		if(map1!=null){
			mapStr=GsonUtil.getGson().toJson(map1);
		}
		return createByBuy2(bookId,source,mapStr);
	}
}
