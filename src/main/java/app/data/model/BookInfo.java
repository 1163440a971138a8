/*
 * Carries a book's data as strings, ints and lists and converts it into the app's Book model.
 * toBook copies each field onto a new Book, chooses between paired fields where two can supply one
 * value, and calls convertFormat to turn numeric format codes into format names.
 */
package app.data.model;

import common.StringUtil;

import com.pelverix.model.Book;

import java.io.Serializable;
import java.util.List;

public class BookInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id, img, title, desc, author, url, originalFileName, format, formatId, partner,primePrice,
			preferentialPrice,endDate,freeExpire,intro,primaryCategory,bookLastUpdateDate,chapterLastUpDate;

	private int price,isDaKa,status;

	private int size,words,flag,payWay,writingStatus,originalScore,subscript,commentsNum,discount,preferentialChapterPrice,
			preferentialBookGoldNum,freeChaperNum;

	private int rating;

	private List<String> tags;

	private List<String> categories;

	public String getId() {
		return id;
	}

	public Book toBook() {
		Book oBook = new Book();
		oBook.setBookID(this.id);
		oBook.setBookTitle(this.title);
		oBook.setBookDesc(desc);
		oBook.setBookAuthor(this.author);
		oBook.setBookScore(price);
		oBook.setBookCoverURL(img);
		oBook.setBookURL(this.url);
		oBook.setBookOriginalFileName(originalFileName);
		// formatId is applied after format, so when both are non-empty the formatId result
		// overwrites the format one; when both are empty setBookFormat is never called.
		if (StringUtil.isNotEmpty(format)) {
			oBook.setBookFormat(convertFormat(this.format));
		}
		if (StringUtil.isNotEmpty(this.formatId)) {
			oBook.setBookFormat(convertFormat(this.formatId));
		}
		oBook.setBookStatus(this.status);
		oBook.setBookSize(this.size);
		oBook.setBookAverageRating(this.rating);
		oBook.setPrimaryCategory(primaryCategory);
		oBook.setBookLastUpdateDate(bookLastUpdateDate);
		oBook.setLastUpdateTimeForOnLine(chapterLastUpDate);
		oBook.setWritestatus(this.writingStatus);
		oBook.setBookWords(words);
		oBook.setPurchaseFlag(flag);
		oBook.setBookTag(subscript);
		oBook.setBookPartner(partner);
		oBook.setBookOriginalScore(originalScore);
		// endDate wins; freeExpire is used only when endDate is empty, and if both are empty the
		// end date is never set.
		if(StringUtil.isNotEmpty(endDate)){
			oBook.setEndDate(endDate);
		}else if(StringUtil.isNotEmpty(freeExpire)){
			oBook.setEndDate(freeExpire);
		}
		oBook.setBookIntre(intro);
		oBook.setTempRow1(primePrice);
		oBook.setTempRow2(preferentialPrice);
		oBook.setPayWay(payWay);
		oBook.setIsDaKa(isDaKa);
		// Joins tags with commas and no trailing separator, e.g. ["a","b","c"] gives "a,b,c"; a
		// null or empty list leaves tags unset.
		if(this.tags!=null && this.tags.size()>0){
			StringBuffer sbb=new StringBuffer();
			int len=tags.size();
			for(int i=0;i<len;i++){
				sbb.append(tags.get(i));
				if(i!=(len-1)){
					sbb.append(",");
				}
			}
			oBook.setTags(sbb.toString());
		}
		oBook.setBookCommentsNum(commentsNum);
		// Only the first entry becomes the category name; any later entries are dropped.
		if(this.categories!=null && this.categories.size()>0){
			oBook.setCategoryName(this.categories.get(0));
		}
		
		oBook.setDiscount(discount);

		oBook.setPreferentialChapterPrice(preferentialChapterPrice);
		oBook.setFreeChaperNum(this.freeChaperNum);
		oBook.setPreferentialBookGoldNum(preferentialBookGoldNum);

		return oBook;
	}

	/**
	 * Trims the input, then maps one- or two-digit codes to names, e.g. " 02 " gives "pdf" and "7"
	 * gives "mp3"; an unknown code such as "9" comes back trimmed but otherwise unchanged.
	 */
	public static String convertFormat(String sFormat) {
		String newFormat = "";
		if (StringUtil.isEmpty(sFormat)) {
			return newFormat;
		}
		sFormat = sFormat.trim();
		newFormat = sFormat;
		if (sFormat.equals("1") || sFormat.equals("01")) {
			newFormat = "epub";
		} else if (sFormat.equals("2") || sFormat.equals("02")) {
			newFormat = "pdf";
		} else if (sFormat.equals("3") || sFormat.equals("03")) {
			newFormat = "txt";
		} else if (sFormat.equals("4") || sFormat.equals("04")) {
			newFormat = "online";
		} else if (sFormat.equals("5") || sFormat.equals("05")) {
			newFormat = "h5";
		} else if (sFormat.equals("6") || sFormat.equals("06")) {
			newFormat = "cartoon";
		} else if (sFormat.equals("7") || sFormat.equals("07")) {
			newFormat = "mp3";
		}
		return newFormat;

	}

}
