/*
 * Checks ReadRecordDao on an empty database. Saving keeps one record per book with the latest
 * chapter, only the book not marked as imported appears in the last-read list, and the record list
 * can be written to a file as JSON. setUp resets the DAO statics and gets the DAO from a Guice
 * injector that builds DBHelper on the Robolectric application.
 */
package com.pelverix.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.pelverix.core.ReadRecord;
import com.pelverix.model.Book;
import com.pelverix.model.LastReadBook;
import com.pelverix.util.AnalyticsUtil;

import common.GsonUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReadRecordDaoTest {

	private Application app;
	private ReadRecordDao dao;

	@Before
	public void setUp() throws Exception {
		DbTestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		// The injector supplies the DBHelper the DAO needs, built on this test's application.
		dao = DbTestSupport.injector(app).getInstance(ReadRecordDao.class);
	}

	@Test
	public void keepsOneRecordPerBookAndListsTheLastReadStoreBook() throws Exception {
		Dao<Book, String> books = DBHelper.getDBHelperInstance(app).getDao(Book.class);
		// Books are inserted with raw SQL into _book, which needs no book DAO.
		String insert = "insert into _book (bookID, bookTitle, bookAuthor, bookCoverURL, bookFrom) values (?, ?, ?, ?, ?)";
		books.executeRaw(insert, "b1", "River Town", "Lin", "http://covers/b1.png", "1");
		// b1 has bookFrom 1 and b2 has Book.FROM_IMPORT; only b1 ends up in the last-read list.
		books.executeRaw(insert, "b2", "my-notes.txt", "", "", String.valueOf(Book.FROM_IMPORT));

		ReadRecord first = ReadRecord.create("b1");
		first.setChapterIndex(2);
		dao.saveReadRecord(first);
		ReadRecord later = ReadRecord.create("b1");
		later.setChapterIndex(5);
		// The second save for b1 replaces the first: two books give two records, and b1 reports
		// chapter 5 rather than 2.
		dao.saveReadRecord(later);
		dao.saveReadRecord(ReadRecord.create("b2"));

		assertEquals(2, dao.getReadRecordList().size());
		assertEquals(5, dao.getReadRecord("b1").getChapterIndex());
		List<LastReadBook> lastRead = dao.getLastReadingRecord();
		assertEquals(1, lastRead.size());
		// LastReadBook is read through its Gson form, using the field names bookID, title and
		// lastReadDateMillis.
		JsonObject row = GsonUtil.getGson().toJsonTree(lastRead.get(0)).getAsJsonObject();
		assertEquals("b1", row.get("bookID").getAsString());
		assertEquals("River Town", row.get("title").getAsString());
		// The last-read time is the save time, to within one minute.
		assertTrue(Math.abs(row.get("lastReadDateMillis").getAsLong() - System.currentTimeMillis()) < 60_000);
	}

	@Test
	public void savesTheRecordListToAFile() throws Exception {
		// AnalyticsUtil is initialised so that getFilePath gives the file that saveListToSDCard
		// writes.
		AnalyticsUtil.init(app);
		ReadRecord record = ReadRecord.create("b7");
		record.setChapterIndex(3);
		dao.saveReadRecord(record);

		dao.saveListToSDCard();

		String text = new String(Files.readAllBytes(Paths.get(AnalyticsUtil.getFilePath())), StandardCharsets.UTF_8);
		// The file holds a JSON array of ReadRecord.
		ReadRecord[] saved = GsonUtil.getGson().fromJson(text, ReadRecord[].class);
		assertEquals(1, saved.length);
		assertEquals("b7", saved[0].getBookId());
		assertEquals(3, saved[0].getChapterIndex());
	}
}
