/*
 * Persists a book through ORMLite and derives its behavior from a few stored columns: bookFormat
 * sets the type and the online, cartoon and audio checks, and bookFrom separates store, server and
 * imported books. payWay, discount, preferentialChapterPrice and endDate drive the purchase and
 * free-period checks, and the bookSF record supplies the source code, its parameters and the
 * built-in text. Only fields with DatabaseField are written to _book.
 */
package com.pelverix.model;

import app.data.model.ErrorRecord;
import com.core.sdk.ui.adapter.AdapterData;
import common.StringUtil;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Map;

/**
 * 书籍，书架和阅读页共用，存于表 _book
 */
@DatabaseTable(tableName = "_book")
public class Book implements AdapterData, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 从本地文件导入的书的 bookFrom。0（服务器给的书）和 1（书城下载的书）都算书城的书（如笔记的来源），导入的书另用这个值
	 */
	public static final int FROM_IMPORT = 2;

	/**
	 * 书籍类型，由格式 bookFormat 得出
	 */
	public enum BookType {
		ONLINE, EPUB, PDF, TXT, PDFV2, EBK2, UMD
	}

	/**
	 * Primary key of _book; GroupDao.queryAll finds the shelf book for each feed entry by this id.
	 */
	@DatabaseField(columnName = "bookID", id = true)
	private String bookID;

	@DatabaseField(columnName = "bookTitle")
	private String bookTitle;

	@DatabaseField(columnName = "bookAuthor")
	private String bookAuthor;

	@DatabaseField(columnName = "bookCoverURL")
	private String bookCoverURL;

	@DatabaseField(columnName = "bookDesc")
	private String bookDesc;

	@DatabaseField(columnName = "bookIntre")
	private String bookIntre;

	@DatabaseField(columnName = "bookURL")
	private String bookURL;

	@DatabaseField(columnName = "bookOriginalFileName")
	private String bookOriginalFileName;

	/**
	 * epub、pdf、txt、online、h5、cartoon、mp3 等，见 BookInfo.convertFormat
	 */
	@DatabaseField(columnName = "bookFormat")
	private String bookFormat;

	/**
	 * 书籍来源，1 为书城的书（加入书架），0 为服务器给的书，{@link #FROM_IMPORT} 为导入的本地文件
	 */
	@DatabaseField(columnName = "bookFrom")
	private int bookFrom;

	/**
	 * 价格
	 */
	@DatabaseField(columnName = "bookScore")
	private float bookScore;

	@DatabaseField(columnName = "bookStatus")
	private int bookStatus;

	@DatabaseField(columnName = "bookSize")
	private int bookSize;

	@DatabaseField(columnName = "bookAverageRating")
	private int bookAverageRating;

	@DatabaseField(columnName = "primaryCategory")
	private String primaryCategory;

	@DatabaseField(columnName = "categoryName")
	private String categoryName;

	@DatabaseField(columnName = "bookLastUpdateDate")
	private String bookLastUpdateDate;

	@DatabaseField(columnName = "lastUpdateTimeForOnLine")
	private String lastUpdateTimeForOnLine;

	/**
	 * Within this class only isFeedAble reads it, and it requires 101.
	 */
	@DatabaseField(columnName = "writestatus")
	private int writestatus;

	@DatabaseField(columnName = "bookWords")
	private int bookWords;

	@DatabaseField(columnName = "purchaseFlag")
	private int purchaseFlag;

	/**
	 * 角标
	 */
	@DatabaseField(columnName = "bookTag")
	private int bookTag;

	@DatabaseField(columnName = "bookPartner")
	private String bookPartner;

	@DatabaseField(columnName = "bookOriginalScore")
	private int bookOriginalScore;

	/**
	 * Free-period end as text; hasFree parses it as yyyy-MM-dd HH:mm:ss, while getFreeTimeOnCoupon
	 * shows it unparsed.
	 */
	@DatabaseField(columnName = "endDate")
	private String endDate;

	/**
	 * 原价
	 */
	@DatabaseField(columnName = "tempRow1")
	private String tempRow1;

	/**
	 * 优惠价
	 */
	@DatabaseField(columnName = "tempRow2")
	private String tempRow2;

	/**
	 * Read by getPayWay, isNeedBuyAll and isVip; any value other than 2 or 3 makes both checks
	 * false.
	 */
	@DatabaseField(columnName = "payWay")
	private int payWay;

	@DatabaseField(columnName = "isDaKa")
	private int isDaKa;

	@DatabaseField(columnName = "tags")
	private String tags;

	@DatabaseField(columnName = "bookCommentsNum")
	private int bookCommentsNum;

	/**
	 * Percentage; hasYouHui counts only 1 to 99, so values of 0 or less and 100 or more mean no
	 * discount.
	 */
	@DatabaseField(columnName = "discount")
	private int discount;

	@DatabaseField(columnName = "preferentialChapterPrice")
	private int preferentialChapterPrice;

	@DatabaseField(columnName = "freeChaperNum")
	private int freeChaperNum;

	@DatabaseField(columnName = "preferentialBookGoldNum")
	private int preferentialBookGoldNum;

	/**
	 * Shelf folder id, matching BookBag.groupId; 0 is the shelf root.
	 */
	@DatabaseField(columnName = "groupId")
	private int groupId;

	/**
	 * 加入书架的时间
	 */
	@DatabaseField(columnName = "downloadTime")
	private long downloadTime;

	@DatabaseField(columnName = "requestId")
	private String requestId;

	@DatabaseField(columnName = "replaceType")
	private int replaceType;

	/**
	 * 来源记录：code 为来源，map 为来源参数
	 */
	@DatabaseField(columnName = "bookSF", dataType = DataType.SERIALIZABLE)
	private ErrorRecord bookSF;

	/**
	 * Has no DatabaseField annotation, so ORMLite neither stores nor loads it; it lives only on
	 * the in-memory object.
	 */
	private String tempCardName;

	/**
	 * Also not mapped by ORMLite; it is typed Object, so any value can be attached.
	 */
	private Object tempCard;

	public String getBookID() {
		return bookID;
	}

	public void setBookID(String bookID) {
		this.bookID = bookID;
	}

	public String getBookTitle() {
		return bookTitle;
	}

	public void setBookTitle(String bookTitle) {
		this.bookTitle = bookTitle;
	}

	public String getBookAuthor() {
		return bookAuthor;
	}

	public void setBookAuthor(String bookAuthor) {
		this.bookAuthor = bookAuthor;
	}

	public String getBookCoverURL() {
		return bookCoverURL;
	}

	/**
	 * 封面图的完整地址
	 */
	public String getGenericBookCoverURL() {
		return bookCoverURL;
	}

	public void setBookCoverURL(String bookCoverURL) {
		this.bookCoverURL = bookCoverURL;
	}

	public String getBookDesc() {
		return bookDesc;
	}

	public void setBookDesc(String bookDesc) {
		this.bookDesc = bookDesc;
	}

	public void setBookIntre(String bookIntre) {
		this.bookIntre = bookIntre;
	}

	public String getBookURL() {
		return bookURL;
	}

	public void setBookURL(String bookURL) {
		this.bookURL = bookURL;
	}

	public void setBookOriginalFileName(String bookOriginalFileName) {
		this.bookOriginalFileName = bookOriginalFileName;
	}

	public String getBookFormat() {
		return bookFormat;
	}

	public void setBookFormat(String bookFormat) {
		this.bookFormat = bookFormat;
	}

	/**
	 * 按格式给出类型：epub、pdf、txt、umd 各为本类型，pdfv2、ebk2 同名，其余（online、h5、cartoon、mp3、空）都是在线书
	 */
	public BookType getBookType() {
		// Null or empty becomes "", and trimming plus lowercasing lets " EPUB " match "epub".
		String format = StringUtil.isEmpty(bookFormat) ? "" : bookFormat.trim().toLowerCase();
		switch (format) {
			case "epub":
				return BookType.EPUB;
			case "pdf":
				return BookType.PDF;
			case "txt":
				return BookType.TXT;
			case "umd":
				return BookType.UMD;
			case "pdfv2":
				return BookType.PDFV2;
			case "ebk2":
				return BookType.EBK2;
			default:
				// Reached by "online", "h5", "cartoon", "mp3", "" and any unknown string.
				return BookType.ONLINE;
		}
	}

	/**
	 * Because of that default, cartoon and mp3 books are online books too, so isFeedAble can
	 * accept them.
	 */
	public boolean isOnLineBook() {
		return getBookType() == BookType.ONLINE;
	}

	public int getBookFrom() {
		return bookFrom;
	}

	public float getBookScore() {
		return bookScore;
	}

	public void setBookScore(float bookScore) {
		this.bookScore = bookScore;
	}

	public void setBookStatus(int bookStatus) {
		this.bookStatus = bookStatus;
	}

	public void setBookSize(int bookSize) {
		this.bookSize = bookSize;
	}

	public void setBookAverageRating(int bookAverageRating) {
		this.bookAverageRating = bookAverageRating;
	}

	public void setPrimaryCategory(String primaryCategory) {
		this.primaryCategory = primaryCategory;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public void setBookLastUpdateDate(String bookLastUpdateDate) {
		this.bookLastUpdateDate = bookLastUpdateDate;
	}

	public String getLastUpdateTimeForOnLine() {
		return lastUpdateTimeForOnLine;
	}

	public void setLastUpdateTimeForOnLine(String lastUpdateTimeForOnLine) {
		this.lastUpdateTimeForOnLine = lastUpdateTimeForOnLine;
	}

	public int getWritestatus() {
		return writestatus;
	}

	public void setWritestatus(int writestatus) {
		this.writestatus = writestatus;
	}

	public void setBookWords(int bookWords) {
		this.bookWords = bookWords;
	}

	public void setPurchaseFlag(int purchaseFlag) {
		this.purchaseFlag = purchaseFlag;
	}

	public int getBookTag() {
		return bookTag;
	}

	public void setBookTag(int bookTag) {
		this.bookTag = bookTag;
	}

	public void setBookPartner(String bookPartner) {
		this.bookPartner = bookPartner;
	}

	public void setBookOriginalScore(int bookOriginalScore) {
		this.bookOriginalScore = bookOriginalScore;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public void setTempRow1(String tempRow1) {
		this.tempRow1 = tempRow1;
	}

	public void setTempRow2(String tempRow2) {
		this.tempRow2 = tempRow2;
	}

	public void setPayWay(int payWay) {
		this.payWay = payWay;
	}

	public void setIsDaKa(int isDaKa) {
		this.isDaKa = isDaKa;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public void setBookCommentsNum(int bookCommentsNum) {
		this.bookCommentsNum = bookCommentsNum;
	}

	public void setDiscount(int discount) {
		this.discount = discount;
	}

	public void setPreferentialChapterPrice(int preferentialChapterPrice) {
		this.preferentialChapterPrice = preferentialChapterPrice;
	}

	public int getDiscount() {
		return discount;
	}

	public int getPreferentialChapterPrice() {
		return preferentialChapterPrice;
	}

	/**
	 * 有优惠：章节优惠价（preferentialChapterPrice &gt; 0）或折扣（discount 在 1..99，百分比）
	 */
	public boolean hasYouHui() {
		// Example: price 0 and discount 80 gives true; price 0 with discount 0 or 100 gives false;
		// any positive price gives true whatever the discount.
		return preferentialChapterPrice > 0 || (discount > 0 && discount < 100);
	}

	/**
	 * 付费方式 payWay：1 按章购买，2 全本购买，3 VIP免费阅读
	 */
	public int getPayWay() {
		return payWay;
	}

	/**
	 * 须整本购买（payWay 2）
	 */
	public boolean isNeedBuyAll() {
		return payWay == 2;
	}

	/**
	 * VIP书，VIP期间免费阅读（payWay 3）
	 */
	public boolean isVip() {
		return payWay == 3;
	}

	public int getFreeChaperNum() {
		return freeChaperNum;
	}

	public void setFreeChaperNum(int freeChaperNum) {
		this.freeChaperNum = freeChaperNum;
	}

	public void setPreferentialBookGoldNum(int preferentialBookGoldNum) {
		this.preferentialBookGoldNum = preferentialBookGoldNum;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public long getDownloadTime() {
		return downloadTime;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public void setReplaceType(int replaceType) {
		this.replaceType = replaceType;
	}

	public void setTempCardName(String tempCardName) {
		this.tempCardName = tempCardName;
	}

	public void setTempCard(Object tempCard) {
		this.tempCard = tempCard;
	}

	public ErrorRecord getBookSF() {
		return bookSF;
	}

	/**
	 * Stored with DataType.SERIALIZABLE, that is as Java-serialized bytes in one column, so
	 * ErrorRecord must stay compatible for old rows to load.
	 */
	public void setBookSF(ErrorRecord bookSF) {
		this.bookSF = bookSF;
	}

	/**
	 * 来源，即来源记录的 code；没有来源记录时为 null
	 */
	public String getFromSource() {
		return bookSF != null ? bookSF.getCode() : null;
	}

	/**
	 * 来源参数，即来源记录的 map；没有时为 null
	 */
	public Map<String, String> getFromMap() {
		return bookSF != null ? bookSF.getMap() : null;
	}

	/**
	 * 书城下载（加入书架）的书，bookFrom 为 1
	 */
	public boolean isDownloadBook() {
		// Only bookFrom 1 counts; server books with 0 are not download books, even though both
		// count as store books.
		return bookFrom == 1;
	}

	/**
	 * 从本地文件导入的书，bookFrom 为 {@link #FROM_IMPORT}
	 */
	public boolean isImportedBook() {
		return bookFrom == FROM_IMPORT;
	}

	/**
	 * 漫画（格式 cartoon 或 h5）
	 */
	public boolean isCartoonBook() {
		// trimFormat trims but keeps case, and equalsIgnoreCase covers the case, so " H5 " and
		// "Cartoon" both match.
		return "cartoon".equalsIgnoreCase(trimFormat()) || "h5".equalsIgnoreCase(trimFormat());
	}

	/**
	 * 有声书（格式 mp3）
	 */
	public boolean isMp3Book() {
		return "mp3".equalsIgnoreCase(trimFormat());
	}

	/**
	 * 可加入养肥区：书城的在线书、连载中（writestatus 101）
	 */
	public boolean isFeedAble() {
		// Example: bookFrom 1, format "online" and writestatus 101 give true; the same book with
		// bookFrom 0 or 2 gives false.
		return isDownloadBook() && isOnLineBook() && writestatus == 101;
	}

	/**
	 * Null-safe trimmed format; unlike getBookType it does not lowercase, so callers compare with
	 * equalsIgnoreCase.
	 */
	private String trimFormat() {
		return bookFormat == null ? "" : bookFormat.trim();
	}

	/**
	 * 书的最后更新时间 bookLastUpdateDate 的毫秒数（可为毫秒数或 yyyy-MM-dd[ HH:mm:ss]），无法解析时为 0
	 */
	public long convertToLongByBookLastUpdateTime() {
		// Null becomes "", which matches no pattern and returns 0.
		String s = bookLastUpdateDate == null ? "" : bookLastUpdateDate.trim();
		try {
			// An all-digit value is taken as milliseconds as it stands, e.g. "12345" gives 12345;
			// this check runs first, so such values never reach the date parsers.
			if (s.matches("\\d+")) {
				return Long.parseLong(s);
			}
			if (s.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
				// Parsed in the device's default time zone, so the same text gives different
				// milliseconds on devices in different zones.
				return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
			}
			if (s.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
				// Any other value starting with a yyyy-MM-dd shape keeps only its first ten
				// characters, giving midnight of that day; e.g. a date followed by HH:mm alone
				// lands here.
				return new java.text.SimpleDateFormat("yyyy-MM-dd").parse(s.substring(0, 10)).getTime();
			}
		} catch (Exception e) {
			// Catches parse failures and digit strings too long for a long (Long.parseLong throws
			// on them), so both fall through to 0.
			e.printStackTrace();
		}
		return 0L;
	}

	/**
	 * 导入的书：导入时的文件（bookURL）；其它书为 null
	 */
	public String getTmpImportFilePath() {
		return isImportedBook() ? bookURL : null;
	}

	/**
	 * 内置书的说明：来源参数中的 "text"，没有时为 ""
	 */
	public String getBuiltText() {
		Map<String, String> map = getFromMap();
		String text = map != null ? map.get("text") : null;
		return text != null ? text : "";
	}

	/**
	 * Accepts any int; only 1 and FROM_IMPORT are recognized by the checks above.
	 */
	public void setBookFrom(int bookFrom) {
		this.bookFrom = bookFrom;
	}

	public void setDownloadTime(long downloadTime) {
		this.downloadTime = downloadTime;
	}

	/**
	 * @return 限时免费中：免费截止时间 endDate（yyyy-MM-dd HH:mm:ss）还没到
	 */
	public boolean hasFree() {
		// The parsed end must be strictly after the device clock; an end equal to now counts as
		// expired.
		long end = common.DateUtil2.getMillonsByDateStr(endDate, "yyyy-MM-dd HH:mm:ss");
		return end > System.currentTimeMillis();
	}

	/**
	 * @return 不提供批量购买：限时免费或有优惠
	 */
	public boolean notBatchBuy() {
		// Example: discount 90 alone is enough to return true, whatever endDate holds.
		return hasFree() || hasYouHui();
	}

	/**
	 * @return 优惠的截止时间（endDate），没有时为 ""
	 */
	public String getFreeTimeOnCoupon() {
		// The date text is shown unparsed after the prefix 截止, so any stored string appears as it
		// is.
		return StringUtil.isEmpty(endDate) ? "" : "截止 " + endDate;
	}
}
