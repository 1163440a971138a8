/*
 * A RecyclerView whose adapter is wrapped so that header views come first, the caller's adapter
 * items next and footer views last, all in one position space. The wrapper shifts positions by the
 * header count in both directions: change notices from the inner adapter are moved up before being
 * re-sent, and clicks are moved down before they reach the item listeners. Header and footer views
 * are list items themselves, each given its own negative view type so that onCreateViewHolder can
 * return that very view. The wrapper stops observing the inner adapter while the list is off the
 * window or the adapter is detached, and it refreshes fully when it resumes. A divider, when set,
 * is drawn only under the caller's items.
 */
package com.pelverix.recyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 可加头部、尾部视图的列表：setAdapter 的适配器被包在头尾之间；列表项的点击、长按按适配器里的位置回调
 */
public class WrapRecyclerView extends RecyclerView {

    /**
     * 点击列表项
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * 长按列表项，返回true表示已处理
     */
    public interface OnItemLongClickListener {
        /**
         * The return value is also what onLongClick returns, so returning true stops the press
         * from also firing a click.
         */
        boolean showBookMenu(View view, int position);
    }

    /**
     * List order is display order, and a view appears at most once because the add methods check
     * contains before adding.
     */
    private final List<View> headers = new ArrayList<View>();

    private final List<View> footers = new ArrayList<View>();

    private WrapAdapter wrapAdapter;

    private OnItemClickListener onItemClickListener;

    private OnItemLongClickListener onItemLongClickListener;

    private Drawable divider;

    /**
     * 列表项正被长按按住
     */
    private volatile boolean itemViewHandLongClick = false;

    public WrapRecyclerView(Context context) {
        super(context);
        init();
    }

    public WrapRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WrapRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        addItemDecoration(new ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, State state) {
                if (divider == null) {
                    return;
                }
                // The line is the drawable's own height but at least one pixel, so a drawable that
                // reports -1 or 0 still gives a 1-pixel line.
                int h = Math.max(1, divider.getIntrinsicHeight());
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View child = parent.getChildAt(i);
                    // Positions are in the wrapper's space; NO_POSITION (-1) fails isItem and is
                    // skipped, and so are headers and footers.
                    int pos = parent.getChildAdapterPosition(child);
                    if (wrapAdapter == null || !wrapAdapter.isItem(pos)) {
                        continue;
                    }
                    int bottom = child.getBottom();
                    // The line lies inside the child's bottom edge, so no item offsets are needed:
                    // with h = 2 and a child bottom of 300 it covers 298 to 300.
                    divider.setBounds(child.getLeft(), bottom - h, child.getRight(), bottom);
                    divider.draw(c);
                }
            }
        });
    }

    /**
     * 列表项之间的分隔
     */
    public void setDividerHorizontal(Drawable drawable) {
        this.divider = drawable;
        invalidate();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // A new wrapper is built on each call; replacing the adapter makes RecyclerView call the
        // old wrapper's onDetachedFromRecyclerView, which unregisters it.
        wrapAdapter = adapter == null ? null : new WrapAdapter(adapter);
        super.setAdapter(wrapAdapter);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (wrapAdapter != null) {
            wrapAdapter.setObserving(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // While the view is detached, inner changes are not forwarded; setObserving(true) later
        // refreshes the whole list to make up for them.
        if (wrapAdapter != null) {
            wrapAdapter.setObserving(false);
        }
    }

    public void addHeaderView(View view) {
        addHeaderView(headers.size(), view);
    }

    public void addHeaderView(int index, View view) {
        if (view == null || headers.contains(view)) {
            return;
        }
        // Out-of-range indexes are clamped rather than thrown: with two headers, index 5 becomes 2
        // and -3 becomes 0.
        index = Math.max(0, Math.min(index, headers.size()));
        headers.add(index, view);
        if (wrapAdapter != null) {
            // Every later position shifts by one, so the whole list is refreshed.
            wrapAdapter.notifyDataSetChanged();
        }
    }

    public void removeHeaderView(View view) {
        // The list is notified only when the view really was a header; its fixedTypes entry stays,
        // so re-adding it reuses the same type.
        if (headers.remove(view) && wrapAdapter != null) {
            wrapAdapter.notifyDataSetChanged();
        }
    }

    public void addFooterView(View view) {
        if (view == null || footers.contains(view)) {
            return;
        }
        footers.add(view);
        if (wrapAdapter != null) {
            wrapAdapter.notifyDataSetChanged();
        }
    }

    public int getHeaderViewCount() {
        return headers.size();
    }

    /**
     * The long-click handler sets this to true just before the listener runs, and nothing in this
     * class sets it back to false.
     */
    public void setItemViewHandLongClick(boolean handLongClick) {
        this.itemViewHandLongClick = handLongClick;
    }

    public boolean getItemViewHandLongClick() {
        return itemViewHandLongClick;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
    }

    /**
     * 每个头部、尾部视图的项类型（按视图区分，插入头部后也不变）
     */
    private final java.util.Map<View, Integer> fixedTypes = new java.util.IdentityHashMap<View, Integer>();

    /**
     * Types are handed out downward, -1000, -1001 and so on, one per view the first time it is
     * seen.
     */
    private int nextFixedType = -1000;

    private int fixedType(View view) {
        Integer type = fixedTypes.get(view);
        if (type == null) {
            type = nextFixedType--;
            fixedTypes.put(view, type);
        }
        return type;
    }

    private View fixedView(int type) {
        // A linear reverse lookup; null means no header or footer owns the type, so
        // onCreateViewHolder treats it as the caller's type.
        for (java.util.Map.Entry<View, Integer> e : fixedTypes.entrySet()) {
            if (e.getValue() == type) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * 头部、适配器的项、尾部依次排列；头部、尾部视图本身就是列表项
     */
    private class WrapAdapter extends Adapter<ViewHolder> {

        private final Adapter inner;

        private AdapterDataObserver observer;

        /**
         * Starts as true because the constructor registers at once; it stops the same observer
         * from being registered twice, which the observable rejects with an IllegalStateException.
         */
        private boolean observing = true;

        WrapAdapter(Adapter inner) {
            this.inner = inner;
            inner.registerAdapterDataObserver(observer = new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    // Range notices move up by the header count: with 3 headers, an inner change
                    // at 0 covering 2 items becomes positions 3 and 4.
                    notifyItemRangeChanged(positionStart + headers.size(), itemCount);
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                    notifyItemRangeChanged(positionStart + headers.size(), itemCount, payload);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    notifyItemRangeInserted(positionStart + headers.size(), itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    notifyItemRangeRemoved(positionStart + headers.size(), itemCount);
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    // A move of several items has no single shifted notice, so the whole list is
                    // refreshed instead.
                    notifyDataSetChanged();
                }
            });
        }

        void setObserving(boolean on) {
            // Does nothing when already in the requested state; registering again ends with a full
            // refresh, because changes made meanwhile were never forwarded.
            if (on != observing) {
                observing = on;
                if (on) {
                    inner.registerAdapterDataObserver(observer);
                    notifyDataSetChanged();
                } else {
                    inner.unregisterAdapterDataObserver(observer);
                }
            }
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            // The same guard covers these calls and the outer view's window attach and detach.
            setObserving(true);
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            setObserving(false);
        }

        boolean isItem(int position) {
            // With 2 headers and 5 items, only positions 2 to 6 are items.
            return position >= headers.size() && position < headers.size() + inner.getItemCount();
        }

        @Override
        public int getItemCount() {
            return headers.size() + inner.getItemCount() + footers.size();
        }

        @Override
        public int getItemViewType(int position) {
            // With 2 headers, 3 items and 1 footer, position 5 gives p = 3, which is past the
            // items, so it maps to footers.get(0).
            if (position < headers.size()) {
                return fixedType(headers.get(position));
            }
            int p = position - headers.size();
            if (p < inner.getItemCount()) {
                return inner.getItemViewType(p);
            }
            return fixedType(footers.get(p - inner.getItemCount()));
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View fixed = fixedView(viewType);
            if (fixed != null) {
                // A view can have only one parent, so it is taken out of any other group first but
                // left in place when this list is already its parent.
                if (fixed.getParent() instanceof ViewGroup && fixed.getParent() != WrapRecyclerView.this) {
                    ((ViewGroup) fixed.getParent()).removeView(fixed);
                }
                // ViewHolder is abstract, hence the empty subclass.
                return new ViewHolder(fixed) {
                };
            }
            return inner.onCreateViewHolder(parent, viewType);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(final ViewHolder holder, int position) {
            if (!isItem(position)) {
                return;
            }
            // The caller's adapter sees its own position: with 2 headers, wrapper position 4 binds
            // inner position 2.
            inner.onBindViewHolder(holder, position - headers.size());
            // These listeners are set on every bind and replace any that the caller's
            // onBindViewHolder put on itemView.
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so it stays correct after inserts above;
                    // NO_POSITION or a footer gives p outside 0 to count-1, and the click is
                    // dropped.
                    int p = holder.getAdapterPosition() - headers.size();
                    if (onItemClickListener != null && p >= 0 && p < inner.getItemCount()) {
                        onItemClickListener.onItemClick(v, p);
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int p = holder.getAdapterPosition() - headers.size();
                    if (onItemLongClickListener != null && p >= 0 && p < inner.getItemCount()) {
                        // The flag is already set while the listener shows its menu.
                        setItemViewHandLongClick(true);
                        return onItemLongClickListener.showBookMenu(v, p);
                    }
                    return false;
                }
            });
        }
    }
}
