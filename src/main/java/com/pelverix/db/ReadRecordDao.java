/*
 * Reads and writes per-book reading records through ORMLite, plus raw SQL that joins the read
 * record table with the book table. Each save first deletes the existing rows for that book id, so
 * saves through this class leave one row per book. Logical deletion only sets the isDelLogically
 * flag, and getLastReadingRecord filters on that flag. The DAO comes lazily from dbHelper, which
 * is set by injection or by getReadRecordDao.
 */
package com.pelverix.db;

import com.core.sdk.core.Logger;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelverix.core.ReadRecord;
import com.pelverix.model.LastReadBook;
import com.pelverix.util.AnalyticsUtil;
import common.StringUtil;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import common.DateUtil2;
import common.FileUtil;
import common.GsonUtil;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class ReadRecordDao {

	@Inject
	DBHelper dbHelper;

	Dao<ReadRecord, String> dao=null;

	public void setDbHelper(DBHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

	public ReadRecord getReadRecord(String bookID) throws Exception{
		ReadRecord rdt=null;
		try {
			QueryBuilder<ReadRecord, String> builder= getDao().queryBuilder();
			builder.setWhere(builder.where().eq("bookID",bookID));
			List<ReadRecord> list= builder.query();
			if(list!=null&&list.size()>0){
				// If a book has several rows, the last one returned is used; a query failure is
				// printed and gives null instead of throwing.
				rdt=list.get(list.size()-1);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return rdt;
	}

	public List<ReadRecord> getReadRecordListByIds(List<String> rids) throws Exception{
		QueryBuilder<ReadRecord, String> builder= getDao().queryBuilder();
		builder.setWhere(builder.where().in("bookID",rids));
		List<ReadRecord> list= builder.query();
		return list;
	}

	public void deleteReadRecord(String bookID) throws Exception{
		DeleteBuilder<ReadRecord, String> db= getDao().deleteBuilder();
		db.setWhere(db.where().eq("bookID",bookID));
		db.delete();
	}

	public void saveReadRecord(ReadRecord readRecord) throws Exception{
		// Stamps the current time as the read date text and clears the logical delete flag, so the
		// record passes the isDelLogically = 0 filter in getLastReadingRecord.
		readRecord.setLastReadDate(DateUtil2.formatDate(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss"));
		readRecord.setDelLogically(0);
		// Deleting the book's rows first means createOrUpdate never leaves an older row for the
		// same book next to the new one.
		deleteReadRecord(readRecord.getBookId());
		getDao().createOrUpdate(readRecord);
	}

	public void saveReadRecordOffset(ReadRecord readRecord) throws Exception{
		String oldLastReadDate= readRecord.getLastReadDate();
		readRecord.setLastReadDate(!StringUtil.isEmpty(oldLastReadDate)?DateUtil2.formatDate(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss"):oldLastReadDate);
		readRecord.setDelLogically(0);
		deleteReadRecord(readRecord.getBookId());
		getDao().createOrUpdate(readRecord);
	}

	public void deleteReadRecordLogically(String[] bookIds) throws Exception {
		// An empty array would produce the invalid clause IN (), so it is rejected before any SQL
		// is built.
		if(bookIds.length<1) throw new IllegalArgumentException("args invalid cause sql statement maybe error");
		StringBuilder sql=new StringBuilder();
		sql.append("UPDATE _book_read_record SET isDelLogically = 1 WHERE bookID IN ");
		sql.append("(");
		// one bound placeholder per id
		for (String id:bookIds){
			sql.append("?");
			sql.append(",");
		}
		// Replaces the trailing comma with the closing parenthesis: two ids give IN (?,?), and the
		// ids are bound as arguments rather than spliced into the SQL text.
		sql.replace(sql.length()-1,sql.length(),")");
		getDao().executeRaw(sql.toString(), bookIds);
	}

	public List<ReadRecord> getReadRecordList() throws Exception{
		return getDao().queryForAll();
	}

	public List<LastReadBook> getLastReadingRecord()throws Exception{
        String sql = "SELECT b.bookID, b.bookTitle, b.bookAuthor, b.bookCoverURL, r.lastReadDate_millis " +
                "FROM _book_read_record AS r, _book AS b " +
                "WHERE r.bookID = b.bookID AND r.isDelLogically = 0 AND b.bookFrom = 1 " +
                "ORDER BY r.lastReadDate_millis DESC LIMIT 50";
		// The mapper depends on the SELECT column order (id, title, author, cover URL, millis read
		// date), and every value arrives as a string.
		GenericRawResults<LastReadBook> results = getDao().queryRaw(sql,new RawRowMapper<LastReadBook>() {
			@Override
			public LastReadBook mapRow(String[] columnNames, String[] resultColumns) {
				return new LastReadBook(resultColumns[0],resultColumns[1],
                        resultColumns[2],resultColumns[3],resultColumns[4]);
			}
		});
		List<LastReadBook> lastReadBooks=results.getResults();
		results.close();
		return lastReadBooks;
	}

	public String getLastReadBookStr() throws Exception{
		String lastReadBook=null;
		// Only the newest record with a non-null read date is wanted; its first row becomes
		// "bookID,bookTitle", and null means no match.
		String sql="select b.bookID,b.bookTitle from _book_read_record r,_book b where r.bookID=b.bookID and r.lastReadDate is not null order by r.lastReadDate desc limit 1";
		List<String[]> list=getDao().queryRaw(sql).getResults();
		if(list!=null&&list.size()>0){
			for (String[] item:list){
				lastReadBook=item[0]+","+item[1];
				break;
			}
		}
		return lastReadBook;
	}

	public List<String> getBookIdList() throws Exception{
		String sql="select bookID from _book_read_record ";
		List<String[]> list=getDao().queryRaw(sql).getResults();
		List<String> result=new ArrayList<>();
		if(list!=null&&list.size()>0){
			for (String[] item:list){
				result.add(item[0]);
			}
		}
		return result;
	}

	public List<String> getBookIdListOrderByDateDesc() throws Exception{
		// Rows are ordered newest first by the millis column; the read date column is selected
		// only so it can be logged.
		String sql="select bookID,lastReadDate from _book_read_record order by lastReadDate_millis desc";
		List<String[]> list=getDao().queryRaw(sql).getResults();
		List<String> result=new ArrayList<>();
		Logger.e("ReadRecordDao", "=========================");
		if(list!=null&&list.size()>0){
			for (String[] item:list){
				result.add(item[0]);
				Logger.e("ReadRecordDao", "lastReadDate=" + item[1]);
			}
		}
		return result;
	}

	public void saveListToSDCard(){
		try{
			List<ReadRecord> data=getDao().queryForAll();
			// An empty table writes no file, so any file already at that path stays as it was;
			// errors are printed, not thrown.
			if(data!=null&&data.size()!=0){
				String textStr= GsonUtil.getGson().toJson(data);
				String filePath= AnalyticsUtil.getFilePath();
				FileUtil.saveFileForText(filePath,textStr);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private Dao<ReadRecord, String> getDao() throws Exception {
		if (this.dao == null) {
			// The DAO is cached after the first call; dbHelper must already be set, or this
			// throws.
			this.dao = this.dbHelper.getDao(ReadRecord.class);
		}
		return this.dao;
	}

	private static volatile ReadRecordDao instance = null;

	/**
	 * Builds an instance outside injection and wires it to the shared DBHelper; later calls return
	 * the same instance.
	 */
	public static ReadRecordDao getReadRecordDao(){
		if(instance==null){
			instance=new ReadRecordDao();
			instance.setDbHelper(DBHelper.getDBHelperInstance());
		}
		return instance;
	}
}
