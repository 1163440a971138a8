/*
 * Builds the purchase page in code: a title, a balance line, one BuyItemView for the selected
 * chapter and a ListView of all chapters. The selected position, index, is shared state. The list
 * highlights it, BuyItemView.bind shows that chapter's price and buttons, and batch and video
 * clicks send it on. Tapping a row updates index, refreshes the adapter and rebinds before
 * onChapterClick is called. Bought status combines the activity's buyed map with the reading
 * screen's buy history. Mode, remaining video count and stat records come from the view listener
 * only when it is a SignleBuyActivity.
 */
package com.pelverix.core.signlebuy;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.activity.SignleBuyActivity;
import com.pelverix.model.BatchInfo;
import com.pelverix.model.Book;
import com.pelverix.model.Chapter;
import com.pelverix.model.PayInfo;
import com.pelverix.model.User;
import com.pelverix.util.AccountUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tracking.ActionType;
import tracking.StatRecord;

/**
 * 购买页的内容：书名与余额，当前章的购买区（BuyItemView：单章购买、批量购买、自动购买、看视频解锁、VIP、充值），
 * 下面是章节列表，每章标着免费、已购或价格。点列表中的一章，购买区换成那一章，并交给 onChapterClick。
 */
public class SignleBuyView extends LinearLayout {

    /**
     * 批量购买的章数
     */
    private static final int[] BATCH_COUNTS = {10, 50, 100};

    /**
     * Never null: a null argument becomes an empty list, which current() and bind handle.
     */
    private final List<Chapter> chapters;

    private final Book book;

    private final SignleBuyListener listener;

    /**
     * Used only when it is a SignleBuyActivity, for the buyed map, mode, video count and stat
     * records; otherwise defaults apply.
     */
    private final SignleBuyViewListener viewListener;

    /**
     * Selected chapter position; set in the constructor and changed only by select.
     */
    private int index;

    private final TextView goldView;

    private final BuyItemView curView;

    private final ChapterAdapter adapter;

    public SignleBuyView(Context context, List<Chapter> chapters, Book book, int index, SignleBuyListener listener, SignleBuyViewListener viewListener) {
        super(context);
        this.chapters = chapters != null ? chapters : new ArrayList<Chapter>();
        this.book = book;
        // Clamps into 0..size-1. For example, index 12 with 10 chapters becomes 9; with an empty
        // list min gives -1 and max raises it to 0.
        this.index = Math.max(0, Math.min(index, this.chapters.size() - 1));
        this.listener = listener;
        this.viewListener = viewListener;
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView titleView = text(book != null ? book.getBookTitle() : "", 18, R.color.buy_text_main);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setPadding(dp(48), dp(12), dp(16), 0);
        addView(titleView);
        goldView = text("", 14, R.color.buy_text_sub);
        goldView.setPadding(dp(48), dp(4), dp(16), dp(8));
        addView(goldView);
        User user = AccountUtils.getUser();
        // Without a logged-in user the balance shows 0 coins and 0 coupons.
        updateGoldNumberForBuyView(user != null ? user.getAndroidGoldNum() : 0, user != null ? user.getCoupon() : 0);

        curView = new BuyItemView(context);
        addView(curView);

        ListView listView = new ListView(context);
        adapter = new ChapterAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // select runs first, so the buy area and the highlight already show the tapped
                // chapter when the listener is told.
                select(position);
                SignleBuyView.this.listener.onChapterClick(SignleBuyView.this.chapters.get(position));
            }
        });
        // Zero height with weight 1 lets the list fill the space left below the buy area.
        addView(listView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        listView.setSelection(this.index);
        // Fills the buy area for the initial chapter once all views exist.
        curView.bind();
    }

    /**
     * @return 当前章的购买区
     */
    public BuyItemView getCurView() {
        return curView;
    }

    /**
     * 已买的章节变了：刷新标记与购买区
     */
    public void notifyBuyedMapChanged() {
        // Both the list marks and the buy area depend on isBought, so both refresh.
        adapter.notifyDataSetChanged();
        curView.bind();
    }

    public void updateGoldNumberForBuyView(int gold, int coupon) {
        // For example, gold 120 and coupon 5 show 余额：120金币，5代金券.
        goldView.setText("余额：" + gold + "金币，" + coupon + "代金券");
    }

    private void select(int position) {
        index = position;
        adapter.notifyDataSetChanged();
        curView.bind();
    }

    private Chapter current() {
        // Returns null only for an empty list; otherwise index is in range.
        return chapters.isEmpty() ? null : chapters.get(index);
    }

    /**
     * @return 这章已买（或已解锁）
     */
    private boolean isBought(Chapter chapter) {
        // The buyed map is available only from a SignleBuyActivity. When there is no map, or the
        // map lacks the id, the reading screen's buy history decides.
        Map<String, String> buyedMap = viewListener instanceof SignleBuyActivity ? ((SignleBuyActivity) viewListener).getBuyedMap() : null;
        return (buyedMap != null && buyedMap.containsKey(chapter.getId())) || BookReadingActivityNew.isInBuyHistory(chapter.getId());
    }

    private int getMode() {
        // Defaults to mode 1 when the view listener is not a SignleBuyActivity, which keeps the
        // video button hidden in bind.
        return viewListener instanceof SignleBuyActivity ? ((SignleBuyActivity) viewListener).getMode() : 1;
    }

    private TextView text(String s, int sp, int color) {
        TextView tv = new TextView(getContext());
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(getResources().getColor(color));
        return tv;
    }

    private Button button(String s) {
        Button b = new Button(getContext());
        b.setText(s);
        b.setBackgroundResource(R.drawable.sh_buy_btn);
        b.setTextColor(getResources().getColor(R.color.buy_btn_text));
        return b;
    }

    private int dp(int v) {
        // Converts dp to px with the display density and truncates; for example, 16 dp at density
        // 2.75 gives 44.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    /**
     * 当前章的购买区
     */
    public class BuyItemView extends LinearLayout {

        private final TextView chapterView;

        private final TextView priceView;

        private final Button buyButton;

        private final CheckBox autoBuyView;

        private final LinearLayout batchLayout;

        private final Button videoButton;

        private final Button vipButton;

        private final Button rechargeButton;

        /**
         * Builds all controls once; bind later changes texts, listeners and visibility for each
         * chapter.
         */
        BuyItemView(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setPadding(dp(16), dp(8), dp(16), dp(8));
            chapterView = text("", 16, R.color.buy_text_main);
            addView(chapterView);
            priceView = text("", 14, R.color.buy_mark_price);
            addView(priceView);

            buyButton = button("购买本章");
            addView(buyButton, wide());

            autoBuyView = new CheckBox(context);
            autoBuyView.setText("自动购买下一章");
            // The initial checked state comes from SignleBuyActivity's stored flag, and each
            // change is forwarded to setAutoBuy.
            autoBuyView.setChecked(SignleBuyActivity.isAutoBuy());
            autoBuyView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    listener.setAutoBuy(isChecked);
                }
            });
            addView(autoBuyView);

            batchLayout = new LinearLayout(context);
            batchLayout.setOrientation(HORIZONTAL);
            // count is captured per button, while index is read at click time, so a batch starts
            // from whichever chapter is selected at that moment.
            for (final int count : BATCH_COUNTS) {
                Button b = button("后" + count + "章");
                b.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onBatchBuyClick(v, new BatchInfo(count, index));
                    }
                });
                LayoutParams lp = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                lp.rightMargin = dp(4);
                batchLayout.addView(b, lp);
            }
            addView(batchLayout, wide());

            // The text is set in bind, and only when the button is shown.
            videoButton = button("");
            videoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selected position goes into the button's tag right before the callback,
                    // as onWatchVideoClick expects.
                    v.setTag(index);
                    listener.onWatchVideoClick(v);
                }
            });
            addView(videoButton, wide());

            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            vipButton = button("开通VIP");
            vipButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onOpenVipClick(current());
                }
            });
            rechargeButton = button("充值");
            rechargeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the tap first, then asks for the recharge panel for the current
                    // chapter.
                    listener.onRechargeClick(v);
                    listener.onShowRechargeClick(current());
                }
            });
            // VIP and recharge share the row equally, with a small gap after VIP.
            LayoutParams lp1 = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            lp1.rightMargin = dp(4);
            row.addView(vipButton, lp1);
            row.addView(rechargeButton, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            addView(row, wide());
        }

        private LayoutParams wide() {
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(6);
            return lp;
        }

        /**
         * 按当前章显示
         */
        void bind() {
            Chapter chapter = current();
            // Empty list: clears the texts and disables buying; the other controls keep their
            // earlier state.
            if (chapter == null) {
                chapterView.setText("");
                priceView.setText("");
                buyButton.setEnabled(false);
                return;
            }
            chapterView.setText(chapter.getTitle());
            // A price of 0 or less counts as free and is treated like a bought chapter.
            boolean bought = chapter.getCoin() <= 0 || isBought(chapter);
            if (bought) {
                priceView.setText(chapter.getCoin() <= 0 ? "免费" : "已购买");
                buyButton.setText("阅读本章");
            } else {
                // The price text comes from PayInfo for this book and coin amount.
                priceView.setText(PayInfo.getInstance(book, chapter.getCoin()).getPayDesc());
                buyButton.setText("购买本章");
            }
            // A new listener is set on each bind: a bought chapter opens for reading, any other is
            // bought. current() is read at click time.
            buyButton.setOnClickListener(bought ? new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onChapterClick(current());
                }
            } : new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onBuyClick(v, current(), new Bundle());
                }
            });
            // Re-enables the button, which the empty-list path disables.
            buyButton.setEnabled(true);
            // Video unlock appears only in mode 2, and only for chapters that are neither free nor
            // bought.
            boolean video = getMode() == 2 && !bought;
            videoButton.setVisibility(video ? VISIBLE : GONE);
            if (video) {
                // Remaining count comes from the activity, or 0 otherwise; for example, 3 shows
                // 剩3次.
                int left = viewListener instanceof SignleBuyActivity ? ((SignleBuyActivity) viewListener).getWatchVideoCount() : 0;
                videoButton.setText("看视频免费解锁（剩" + left + "次）");
            }
        }

        /**
         * @return 购买区显示着的按钮的曝光记录；tempPageType 为按钮所属的模式（1 购买，2 看视频解锁）
         */
        public List<StatRecord> getBuyItemViewStatRecordList() {
            List<StatRecord> list = new ArrayList<StatRecord>();
            // Returns an empty list when no activity is available to create the records.
            if (!(viewListener instanceof SignleBuyActivity)) {
                return list;
            }
            SignleBuyActivity activity = (SignleBuyActivity) viewListener;
            // Uses the button's current text, so the target is 购买本章_button or 阅读本章_button
            // depending on the last bind.
            list.add(activity.createStatRecord(ActionType.view, null, buyButton.getText() + "_button").setTempPageType(1));
            list.add(activity.createStatRecord(ActionType.view, null, "批量购买_button").setTempPageType(1));
            // The video record is added only when bind left the button visible.
            if (videoButton.getVisibility() == VISIBLE) {
                list.add(activity.createStatRecord(ActionType.view, null, "看视频解锁_button").setTempPageType(2));
            }
            return list;
        }
    }

    /**
     * 章节列表
     */
    private class ChapterAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return chapters.size();
        }

        @Override
        public Chapter getItem(int position) {
            return chapters.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row;
            TextView titleView;
            TextView markView;
            // Reuses a recycled row: child 0 is the title and child 1 the mark, in the order they
            // are added below.
            if (convertView instanceof LinearLayout) {
                row = (LinearLayout) convertView;
                titleView = (TextView) row.getChildAt(0);
                markView = (TextView) row.getChildAt(1);
            } else {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(16), dp(12), dp(16), dp(12));
                row.setBackgroundResource(R.drawable.sh_buy_item);
                titleView = text("", 15, R.color.buy_text_main);
                markView = text("", 13, R.color.buy_text_sub);
                row.addView(titleView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                row.addView(markView);
            }
            Chapter chapter = getItem(position);
            titleView.setText(chapter.getTitle());
            // Same order of checks as bind: free first, then bought, then the price from PayInfo.
            if (chapter.getCoin() <= 0) {
                markView.setText("免费");
                markView.setTextColor(getResources().getColor(R.color.buy_mark_free));
            } else if (isBought(chapter)) {
                markView.setText("已购");
                markView.setTextColor(getResources().getColor(R.color.buy_mark_bought));
            } else {
                markView.setText(PayInfo.getInstance(book, chapter.getCoin()).getNeedPayCoin() + "金币");
                markView.setTextColor(getResources().getColor(R.color.buy_mark_price));
            }
            // Highlights the selected chapter; select calls notifyDataSetChanged so the rows
            // redraw.
            row.setSelected(position == index);
            return row;
        }
    }
}
