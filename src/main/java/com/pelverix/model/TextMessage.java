/*
 * PageItem carrying plain text content whose content type is always 3.
 */
package com.pelverix.model;

import reader.page.PageItem;

public class TextMessage extends PageItem{
	
	public TextMessage(String content){
		this.content = content;
	}
	
	private int type = 0;
	
	@Override
	public int getContentType() {
		return 3;
	}

}
