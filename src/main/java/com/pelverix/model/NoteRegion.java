/*
 * Rectangle given by start and end X and Y, tied to a Note and flagged as a note tag or not, with
 * every value fixed at construction.
 */
package com.pelverix.model;

public class NoteRegion {
	private float startX;
	private float endX;
	private float startY;
	private float endY;
	/**
	 * Package-private and starts as null, but the only constructor always overwrites it with the
	 * given note.
	 */
	Note ppr = null;
	private boolean isNoteTag;

	public NoteRegion(float startX, float endX, float startY, float endY,
			Note note, boolean isNoteTag) {
		this.startX = startX;
		this.endX = endX;
		this.startY = startY;
		this.endY = endY;
		this.ppr = note;
		this.isNoteTag = isNoteTag;
	}

	public float getStartX() {
		return startX;
	}

	public float getEndX() {
		return endX;
	}

	public float getStartY() {
		return startY;
	}

	public float getEndY() {
		return endY;
	}

	public Note getPpr() {
		return ppr;
	}

	public boolean isNoteTag() {
		return isNoteTag;
	}
}
