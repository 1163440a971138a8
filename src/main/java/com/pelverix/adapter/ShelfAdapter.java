/*
 * Drives the bookshelf RecyclerView. Each entry is an Item pairing a group, a book or another
 * object with an optional ShelfItemState, and onBindViewHolder picks the cover, text, check box
 * and badge by the data's type. addItem, insertItem and clearItems leave notifying to the caller,
 * while removeItem sends its own removal notice. bindRecyclerView keeps the hosting
 * WrapRecyclerView, so refreshHeader and refreshVisible can account for its header views.
 * onScrollIdle resumes the image loader and rebinds the visible rows.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.ui.adapter.AdapterItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelverix.R;
import com.pelverix.db.GroupDao;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.Book;
import com.pelverix.model.BookBag;
import com.pelverix.model.BookFeed;
import com.pelverix.recyclerview.WrapRecyclerView;
import com.pelverix.util.ImageLoaderUtil;

import java.util.ArrayList;

import common.StringUtil;
import shelf.ShelfItemState;

/**
 * 书架列表：分组、书、末尾的“添加书籍”项（id 为 DEFAULT 的书）；编辑模式下显示选中框；
 * 书有新章节时显示“更新”，养肥区放回的书显示“养肥”
 */
public class ShelfAdapter extends RecyclerView.Adapter<ShelfAdapter.ShelfHolder> {

    /**
     * 书架上的一项
     */
    public static class Item implements AdapterItem<Object, ShelfItemState> {

        /**
         * The data is a BookBag, a Book or any other object. The state may be null, which binding
         * treats as not editing and not checked.
         */
        private final Object data;

        private final ShelfItemState state;

        public Item(Object data, ShelfItemState state) {
            this.data = data;
            this.state = state;
        }

        @Override
        public Object getData() {
            return data;
        }

        @Override
        public ShelfItemState getState() {
            return state;
        }
    }

    private final Context context;

    /**
     * 封面的高（像素）
     */
    private final int coverHeight;

    private final ArrayList<AdapterItem> items = new ArrayList<AdapterItem>();

    /**
     * Set by bindRecyclerView and cleared by destroy; refreshHeader does nothing while it is null.
     */
    private WrapRecyclerView recyclerView;

    public ShelfAdapter(Context context, int coverHeight) {
        this.context = context;
        this.coverHeight = coverHeight;
    }

    public ArrayList<AdapterItem> getItems() {
        return items;
    }

    public AdapterItem getItem(int position) {
        // Positions outside the list return null instead of throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItem(Object data, ShelfItemState state) {
        items.add(new Item(data, state));
    }

    public void insertItem(int index, Object data, ShelfItemState state) {
        // The index is clamped into 0..size: for example, -3 inserts at the front and 99 on a
        // five-item list appends. No notification is sent.
        items.add(Math.max(0, Math.min(index, items.size())), new Item(data, state));
    }

    public void removeItem(int position) {
        // Out-of-range positions are ignored; a valid removal is notified right away so the row
        // animates out.
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clearItems() {
        items.clear();
    }

    public void destroy() {
        items.clear();
        recyclerView = null;
    }

    /**
     * 列表停下后：继续加载封面，刷新看得到的项
     */
    public void onScrollIdle(RecyclerView rv) {
        if (ImageLoader.getInstance().isInited()) {
            // resume is only called once the loader has been initialized.
            ImageLoader.getInstance().resume();
        }
        refreshVisible(rv);
    }

    /**
     * 记下所在的列表，刷新看得到的项（更新、养肥角标）
     */
    public void bindRecyclerView(WrapRecyclerView rv) {
        this.recyclerView = rv;
        refreshVisible(rv);
    }

    /**
     * 头部视图变了（横幅加入或移除）后重新排列
     */
    public void refreshHeader() {
        // Notifies the list's current adapter rather than this one, for positions 0 up to the
        // header count minus one, so the header rows are laid out again.
        if (recyclerView != null && recyclerView.getAdapter() != null && recyclerView.getHeaderViewCount() > 0) {
            recyclerView.getAdapter().notifyItemRangeChanged(0, recyclerView.getHeaderViewCount());
        }
    }

    private void refreshVisible(RecyclerView rv) {
        // Only linear layouts are handled, because the visible range comes from
        // LinearLayoutManager.
        if (rv == null || !(rv.getLayoutManager() instanceof LinearLayoutManager) || items.isEmpty()) {
            return;
        }
        LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
        // Layout positions count the header views, so the header count is subtracted to get item
        // indices. For example, with one header and rows 0 to 6 visible, items 0 to 5 are
        // refreshed; last is also capped at the final item.
        int header = rv instanceof WrapRecyclerView ? ((WrapRecyclerView) rv).getHeaderViewCount() : 0;
        int first = Math.max(0, lm.findFirstVisibleItemPosition() - header);
        int last = Math.min(items.size() - 1, lm.findLastVisibleItemPosition() - header);
        // Skipped while the list is computing layout, because RecyclerView throws if notified
        // then. When nothing is visible, the positions are -1, which gives last below first, so
        // that case is skipped too.
        if (last >= first && !rv.isComputingLayout()) {
            notifyItemRangeChanged(first, last - first + 1);
        }
    }

    @Override
    public ShelfHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_book_shelf, parent, false);
        return new ShelfHolder(v);
    }

    @Override
    public void onBindViewHolder(ShelfHolder h, int position) {
        AdapterItem item = items.get(position);
        Object data = item.getData();
        ShelfItemState state = (ShelfItemState) item.getState();
        ViewGroup.LayoutParams lp = h.cover.getLayoutParams();
        // Cover size is set on every bind, with the width three quarters of the height: for
        // example, 160 px high gives 120 px wide.
        lp.height = coverHeight;
        lp.width = coverHeight * 3 / 4;
        h.cover.setLayoutParams(lp);
        // Badge and check box are reset first because holders are recycled; each branch below
        // turns on only what it needs.
        h.badge.setVisibility(View.GONE);
        h.check.setVisibility(state != null && state.isEditing() ? View.VISIBLE : View.GONE);
        h.check.setSelected(state != null && state.isChecked());
        if (data instanceof BookBag) {
            BookBag bag = (BookBag) data;
            h.cover.setImageResource(R.drawable.bookfolder);
            h.title.setText(bag.getGroupName());
            h.info.setText(R.string.shelf_item_group);
        } else if (data instanceof Book) {
            Book book = (Book) data;
            // The DEFAULT book is the add-book tile. It never shows a check box, even in edit
            // mode, and returns before any badge logic.
            if ("DEFAULT".equals(book.getBookID())) {
                h.cover.setImageResource(R.drawable.bookshelf__add_book_view_bg);
                h.title.setText(R.string.shelf_item_add_book);
                h.info.setText("");
                h.check.setVisibility(View.GONE);
                return;
            }
            h.title.setText(book.getBookTitle());
            h.info.setText(StringUtil.isEmpty(book.getBookAuthor()) ? "" : book.getBookAuthor());
            // The type's default cover is set first, so a recycled holder never keeps another
            // book's image. Imported books keep the default, while others load their cover URL
            // over it.
            h.cover.setImageResource(defaultCover(book));
            if (!book.isImportedBook()) {
                ImageLoaderUtil.loadImage(book.getGenericBookCoverURL(), book, h.cover);
            }
            BookFeed feed = GroupDao.getBookFeedById(book.getBookID());
            // A fattened feed status takes priority over the update badge, so at most one badge
            // shows.
            if (feed != null && feed.getFeedStatus() == BookFeed.STAUTS_FATTENED) {
                h.badge.setText(R.string.shelf_item_fattened);
                h.badge.setVisibility(View.VISIBLE);
            } else if (BookShelfFragment.hasChapterUpdate(book)) {
                h.badge.setText(R.string.shelf_item_update);
                h.badge.setVisibility(View.VISIBLE);
            }
        } else {
            // Any other data shows the generic cover, with its string form as the title.
            h.cover.setImageResource(R.drawable.ic_book_default);
            h.title.setText(String.valueOf(data));
            h.info.setText("");
        }
    }

    /**
     * 没有封面图时按类型给出的默认封面
     */
    private static int defaultCover(Book book) {
        // PDF and PDFV2 share one cover; a type without a case gets the generic book icon.
        switch (book.getBookType()) {
            case TXT:
                return R.drawable.cover_default_txt;
            case EPUB:
                return R.drawable.cover_default_epub;
            case PDF:
            case PDFV2:
                return R.drawable.cover_default_pdf;
            case EBK2:
                return R.drawable.cover_default_ebk2;
            case UMD:
                return R.drawable.cover_default_umd;
            default:
                return R.drawable.ic_book_default;
        }
    }

    /**
     * Looks up the item_book_shelf child views once per holder, so binding only sets their
     * contents.
     */
    static class ShelfHolder extends RecyclerView.ViewHolder {

        final ImageView cover;

        final TextView title;

        final TextView info;

        final TextView badge;

        final ImageView check;

        ShelfHolder(View v) {
            super(v);
            cover = (ImageView) v.findViewById(R.id.item_book_shelf_iv);
            title = (TextView) v.findViewById(R.id.item_book_shelf_title);
            info = (TextView) v.findViewById(R.id.item_book_shelf_info);
            badge = (TextView) v.findViewById(R.id.item_book_shelf_badge);
            check = (ImageView) v.findViewById(R.id.item_book_shelf_check);
        }
    }
}
