/*
 * Callback contract for the reading screen: paging and chapter-loading errors arrive here, and so
 * do actions on selected text or on a tapped note.
 */
package com.pelverix.core;

import com.pelverix.model.Note;

/**
 * 阅读内容的处理者（阅读界面）：分页、取章节内容时出的错交给它；选中文字后的操作（复制、笔记、划线、翻译、分享）
 * 与点到已有笔记后的删除，由阅读视图（SimpleReaderView）交给它
 */
public interface NoteHandler {

	/**
	 * @return 已处理时为 true
	 */
	boolean onException(Throwable throwable);

	/**
	 * 选中的文字已复制到剪贴板
	 */
	void onCopyText(String text);

	/**
	 * 给选中的文字写笔记
	 */
	void onAddNote(String text, Note note);

	/**
	 * 给选中的文字划线
	 */
	void onUnderline(String text, Note note);

	void onTranslate(String text);

	/**
	 * 把选中的文字做成卡片分享
	 */
	void onShareText(String text);

	/**
	 * 删掉点到的笔记或划线
	 */
	void onDeleteNote(Note note);
}
