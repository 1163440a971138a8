/*
 * Cloud shelf page that lists the logged-in account's books loaded from the server. Tapping a book
 * saves it to the local book table unless one with the same id is already there, then refreshes
 * the shelf when it was added and shows a toast either way. Without a logged-in user it only shows
 * the login hint.
 */
package com.pelverix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.Book;
import com.pelverix.model.User;
import com.pelverix.util.AccountUtils;

import java.util.ArrayList;
import java.util.List;

import common.ToastUtil;
import services.BookService;

/**
 * 云书架：账户在服务器上的书，点一本放上书架
 */
public class UserCloudBookShelfCategoryActivity extends ShelfPageActivity {

    @Inject
    BookDao bookDao;

    public static Intent createIntent(Activity activity) {
        return new Intent(activity, UserCloudBookShelfCategoryActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageTitle(getString(R.string.shelf_page_cloud));
        final User user = AccountUtils.getUser();
        // With no user or no user id, the login hint is shown and nothing is loaded.
        if (user == null || user.getUserID() == null) {
            showEmpty(getString(R.string.shelf_page_need_login));
            return;
        }
        new BaseRoboAsyncTask<List<Book>>(this) {
            @Override
            protected List<Book> run() throws Exception {
                return new BookService().loadUserBooks(user.getUserID(), user.getLgaxy(), 1);
            }

            @Override
            protected void onSuccess(List<Book> books) throws Exception {
                super.onSuccess(books);
                // A null list is treated as empty so the empty text appears.
                showBookList(books == null ? new ArrayList<Book>() : books, new OnBookClickListener() {
                    @Override
                    public void onBookClick(Book book) {
                        addToShelf(book);
                    }
                });
            }
        }.execute();
    }

    private void addToShelf(final Book book) {
        new BaseRoboAsyncTask<Boolean>(this) {
            @Override
            protected Boolean run() throws Exception {
                // A book already stored under the same id is not saved again, and false is
                // returned.
                if (bookDao.getBook(book.getBookID()) != null) {
                    return false;
                }
                // bookFrom 1, group 0 and the current time are set on the book before it is saved.
                book.setBookFrom(1);
                book.setGroupId(0);
                book.setDownloadTime(System.currentTimeMillis());
                bookDao.saveBook(book);
                return true;
            }

            @Override
            protected void onSuccess(Boolean added) throws Exception {
                super.onSuccess(added);
                if (added) {
                    // Only a new save triggers the shelf refresh. The toast shows in both cases
                    // with the book title.
                    BookShelfFragment.sendRefreshEvent();
                }
                ToastUtil.show(UserCloudBookShelfCategoryActivity.this,
                        getString(added ? R.string.shelf_page_added : R.string.shelf_page_already_added, book.getBookTitle()));
            }
        }.execute();
    }
}
