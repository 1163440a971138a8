/*
 * Paints translucent blue rectangles behind page text, using the PageInfo's line items and a text
 * Paint that the caller must set before the first draw. reDraw stores a Note and highlights from
 * its start character to its end character across lines. reDrawForYunYin queues a Note and
 * highlights the full line whose showable index matches the note's start. onDraw serves one queued
 * note first, then a stored range, and otherwise repeats the last queued note once unless a redraw
 * was just requested. Both request methods set forceReDraw, and draw clears it after each pass.
 */
package com.pelverix.core.wdiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import reader.page.PageItem;

import com.core.sdk.core.Logger;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.PageInfo;
import com.pelverix.model.Note;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * 绘制选中文字的背景
 */
public class SelectionView extends View {
    private String TAG = SelectionView.class.getSimpleName();
    private PageInfo pageInfo;
    private Paint textPaint;
    /**
     * Range to highlight. Once set, it is drawn whenever the queue is empty, until replaced
     * through reDraw.
     */
    Note tmpRecord = null;
    /**
     * The last queued note drawn. It survives one more unforced pass, then is cleared.
     */
    Note lastTmp = null;
    private boolean forceReDraw = false;
    /**
     * Queue of notes; each onDraw takes at most one.
     */
    Queue<Note> que = new LinkedBlockingDeque<>();

    public SelectionView(Context context) {
        super(context);
    }

    public SelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void draw(Canvas canvas) {
        // onDraw runs inside super.draw, so forceReDraw is still true there and is cleared only
        // after the pass.
        super.draw(canvas);
        forceReDraw = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A queued note takes priority over the stored range.
        Note note = que.poll();
        if (note != null) {
            drawForYunYin(canvas, note);
            lastTmp = note;
        } else {
            if (tmpRecord != null) {
                // st and ed are inclusive indexes into the page's line items.
                int st = tmpRecord.getStartShowableIndex();
                int ed = tmpRecord.getEndShowableIndex();
                ArrayList<PageItem> pris = pageInfo.getItems();
                for (int i = st; i <= ed; i++) {
                    try {
                        PageItem pageItem = pris.get(i);
                        String content = pageItem.getContent();
                        float startX_f = 0;
                        float endX_f = 0;
                        float endY_f = pageItem.getRawStartY() + pageInfo.getLineHeight();
                        float startY_f = pageItem.getRawStartY();
                        if (st == ed) {//在同一行中选中
                            String startXStr = content.substring(0, tmpRecord.getStartIndexOfShowable());
                            String endXStr = content.substring(0, tmpRecord.getEndIndexOfShowable());
                            // x = left margin + width of the prefix + one padding per prefix char.
                            // Example: margin 20, prefix of 3 chars measuring 30, padding 2 gives
                            // 20 + 30 + 3 * 2 = 56. An empty prefix yields the left margin.
                            startX_f = pageInfo.getLeftMargin() + textPaint.measureText(startXStr) +  startXStr.length() * pageItem.getAvgWordPadding();
                            // The end edge counts one padding fewer than the start edge. Example:
                            // margin 20, a 4-char prefix measuring 40 and padding 2 give 20 + 40 +
                            // 3*2 = 66.
                            endX_f = pageInfo.getLeftMargin() + textPaint.measureText(endXStr) + (endXStr.length()-1) * pageItem.getAvgWordPadding();

                        } else if (st < ed) { //跨行选中
                            if (i == st) { //第一行
                                String startXStr = content.substring(0, tmpRecord.getStartIndexOfShowable());
                                startX_f = pageInfo.getLeftMargin() + textPaint.measureText(startXStr) + startXStr.length() * pageItem.getAvgWordPadding();
                                endX_f = pageInfo.getLeftMargin() + textPaint.measureText(content) + (content.length() -1) * pageItem.getAvgWordPadding();

                            } else if (i == ed) { //最后一行
                                String endXStr = content.substring(0, tmpRecord.getEndIndexOfShowable());
                                startX_f = pageInfo.getLeftMargin(); //最后一行从边距开始
                                endX_f = startX_f + textPaint.measureText(endXStr) + (endXStr.length() -1) * pageItem.getAvgWordPadding();


                            } else if (i > st && i < ed) {
                                startX_f = pageInfo.getLeftMargin(); //中间行从边距开始
                                endX_f = pageInfo.getLeftMargin() + textPaint.measureText(content) + (content.length() -1) * pageItem.getAvgWordPadding();

                            }
                        } else {
                            return;
                        }
                        RectF rect = new RectF(startX_f, startY_f, endX_f, endY_f);
                        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                        p.setAntiAlias(true);
                        p.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                        p.setTextAlign(Paint.Align.LEFT);
                        // Alpha 100 of 255, so the blue stays see-through over the text.
                        p.setARGB(100, 82, 155, 255);
                        canvas.drawRect(rect, p);
                    } catch (Exception w) {
                        w.printStackTrace();
                        Logger.e(TAG, "绘制选中的文字的时候出错！");
                        // The first failing line stops drawing of the remaining lines.
                        return;
                    }
                }
                // Returning here keeps the last-note branch below from running while a range is
                // stored.
                return;
            }
            // An unforced pass (one not started by reDraw or reDrawForYunYin) repeats the last
            // queued highlight. A forced pass drops it.
            if (!forceReDraw && lastTmp != null) {
                drawForYunYin(canvas, lastTmp);
            }
            lastTmp = null;
        }
    }

    private void drawForYunYin(Canvas canvas, Note note) {
        int si = -5;
        // The rectangle starts 5 px above the line and is 10 px taller than it. Example: line
        // start 200 and height 40 give 195 to 245.
        float adj = 10f;
        ArrayList<PageItem> pris = pageInfo.getItems();
        float bd_pr = pageInfo.getLeftMargin() + pageInfo.getRightMargin();
        // Horizontal space between the margins, in pixels.
        int width = SupperApplication.getScreenWidth() - (int) bd_pr; //横向能有效展示的范围
        for (int i = 0; i < pris.size(); i++) {
            try {
                PageItem pageItem = pris.get(i);
                int showIndex = pageItem.getShowableIndex();
                if (showIndex != note.getStartShowableIndex()) {
                    continue;
                }
                String displayContent = pageItem.getContent();
                float startX_f = 0;
                float startY_f = 0;
                float endX_f = 0;
                float endY_f = 0;
                startY_f = pageItem.getRawStartY() + si;
                endY_f = startY_f + (pageInfo.getLineHeight() + adj);
                startX_f = pageInfo.getLeftMargin();
                if (displayContent.startsWith("　　")) { //带有首行缩进的
                    // Lines starting with two ideographic spaces begin the highlight after that
                    // indent.
                    startX_f += textPaint.measureText("　　");
                }
                char[] chars = displayContent.toCharArray();
                float displayTotalWidth = textPaint.measureText(chars, 0, chars.length);

                float lastWidth = width - displayTotalWidth;
                // Example: width 960 and text 900 px over 30 chars give 60 px left, an average of
                // 30 per char and an allowance of 60, so the highlight stretches to the right
                // margin.
                float singleWordWidth = displayTotalWidth / chars.length;
                float allow_max_bll_width = singleWordWidth * 2;
                if (lastWidth <= allow_max_bll_width) {//剩余空白不超过两个字宽时延伸到右边距
                    endX_f = SupperApplication.getScreenWidth() - pageInfo.getRightMargin();
                } else {
                    // Otherwise the highlight ends at the text's own width from the left margin,
                    // whether or not the line is indented.
                    endX_f = pageInfo.getLeftMargin() + displayTotalWidth;
                }

                RectF rect = new RectF(startX_f, startY_f, endX_f, endY_f);
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setAntiAlias(true);
                p.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                p.setTextAlign(Paint.Align.LEFT);
                p.setARGB(100, 82, 155, 255);
                canvas.drawRect(rect, p);
            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.e(TAG, "绘制选中的文字的时候出错！", ex);
                return;
            }
        }
    }


    /**
     * The range stays stored until the next call, and invalidate schedules the forced pass.
     */
    public void reDraw(Note tmpRecord) {
        forceReDraw = true;
        this.tmpRecord = tmpRecord;
        invalidate();
    }

    /**
     * Each queued note is drawn once from the queue, then kept as lastTmp.
     */
    public void reDrawForYunYin(Note note) {
        forceReDraw = true;
        que.offer(note);
        invalidate();
    }

    public PageInfo getPageInfo() {
        return pageInfo;
    }

    public void setPageInfo(PageInfo pageInfo) {
        this.pageInfo = pageInfo;
    }

    public Paint getTextPaint() {
        return textPaint;
    }

    public void setTextPaint(Paint textPaint) {
        this.textPaint = textPaint;
    }
}
