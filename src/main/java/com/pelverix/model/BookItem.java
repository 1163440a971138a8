/*
 * Serializable book entry whose main job is toBook, which copies its fields into a new Book for
 * display. Gson maps the JSON keys primePrice and preferentialPrice onto row1 and row2, while the
 * other fields keep their own names. Only the temporary card name and card object have setters, so
 * they can be attached after the entry is built and before toBook is called.
 */
package com.pelverix.model;

import com.google.gson.annotations.SerializedName;

import app.data.model.BookInfo;

import java.io.Serializable;
import java.util.List;

public class BookItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String img;

    private String title;

    private String author;

    private String desc;

    private String intro;

    private List<String> categories;

    private int subscript;

    /**
     * Gson fills this from the JSON key primePrice; toBook passes it on as the Book's first
     * temporary row.
     */
    @SerializedName(value = "primePrice")
    private String row1;

    /**
     * Gson fills this from the JSON key preferentialPrice; toBook passes it on as the second
     * temporary row.
     */
    @SerializedName(value = "preferentialPrice")
    private String row2;

    private String requestId;

    private String tempCardName;

    private int format;

    private int replaceType;
    /**
     * Untyped card object, handed to the Book unchanged by toBook.
     */
    private Object tempCard;

    private int writingStatus;

    private List<String> tags;

    public String getId() {
        return id;
    }

    public String getImg() {
        return img;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getDesc() {
        return desc;
    }

    public String getIntro() {
        return intro;
    }

    /**
     * Builds a fresh Book on each call; from the category and tag lists only the first element is
     * kept.
     */
    public Book toBook() {
        Book book = new Book();
        book.setBookID(getId());
        book.setBookCoverURL(getImg());
        book.setBookTitle(getTitle());
        book.setBookAuthor(getAuthor());
        book.setBookDesc(getDesc());
        book.setBookIntre(getIntro());
        // A null or empty category list leaves the Book's category name unset instead of failing.
        if (categories != null && categories.size() > 0) {
            book.setCategoryName(categories.get(0));
        }
        book.setBookTag(subscript);
        // Same guard for tags: with the list ["a", "b"] the Book gets only "a".
        if (tags != null && tags.size() > 0) {
            book.setTags(tags.get(0));
        }
        book.setTempRow1(getRow1());
        book.setTempRow2(getRow2());
        book.setTempCardName(getTempCardName());
        book.setTempCard(getTempCard());
        book.setRequestId(getRequestId());
        book.setWritestatus(writingStatus);
        // The int format becomes a string first, for example 2 becomes "2", and
        // BookInfo.convertFormat maps that to the Book's format.
        book.setBookFormat(BookInfo.convertFormat(format+""));
        book.setReplaceType(replaceType);
        return book;
    }

    public String getRow1() {
        return row1;
    }

    public String getRow2() {
        return row2;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getTempCardName() {
        return tempCardName;
    }

    public void setTempCardName(String tempCardName) {
        this.tempCardName = tempCardName;
    }

    public Object getTempCard() {
        return tempCard;
    }

    public void setTempCard(Object tempCard) {
        this.tempCard = tempCard;
    }
}
