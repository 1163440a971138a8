/*
 * Serializable recommendation slot with position, image, type, LandInfo, book, description and
 * read count, which can also build a map of upload parameters from itself.
 */
package com.pelverix.model;

import app.data.model.BookInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class RecommendItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private int position;
	private String img;
	private int type;
	private LandInfo land;
	private BookInfo book;
	private String desc;
	private int readNum;

	public int getPosition() {
		return position;
	}

	public String getImg() {
		return img;
	}

	public int getType() {
		return type;
	}

	public LandInfo getLand() {
		return land;
	}

	public BookInfo getBook() {
		return book;
	}

	public String getDesc() {
		return desc;
	}

	public int getReadNum() {
		return readNum;
	}

	public Map<String, Object> buildUploadParams() {
		Map<String, Object> params = new HashMap<>();
		// Types 1 and 4 send the image under URL plus the land info; any other type sends only the
		// book id, and so needs book to be non-null. Position is added in both cases, so type 2 at
		// position 3 gives book_id and position 3.
		if (type == 1 || type == 4) {
			params.put("URL", img);
			params.put("land", land);
		} else {
			params.put("book_id", book.getId());
		}
		params.put("position", position);
		return params;
	}
}
