/*
 * Keeps per-book extra info in the database through a static ORMLite DAO that is fetched lazily,
 * and mirrors it in a static map keyed by book id. loadInit fills the map from every stored row.
 * create writes a row and adds it to the map only if the write succeeds. getBookExtraInfo reads
 * the map alone, so it returns null until loadInit or create has covered that book.
 */
package com.pelverix.db;

import com.google.inject.Singleton;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.BookExtraInfo;
import com.j256.ormlite.dao.Dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Singleton
public class BookExtraInfoDao {

	private static volatile Dao<BookExtraInfo, String> dao = null;

	private static final Map<String,BookExtraInfo> extraMap=new HashMap<>();

	public static boolean create(BookExtraInfo bookExtraInfo) {
		boolean result = false;
		if (bookExtraInfo == null) return result;
		Dao.CreateOrUpdateStatus status = null;
		try {
			// A zero or negative update time counts as unset and is replaced with the current
			// clock before the write.
			if (bookExtraInfo.getUpdateTime() <= 0) {
				bookExtraInfo.setUpdateTime(System.currentTimeMillis());
			}
			status = getDao().createOrUpdate(bookExtraInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only a created or updated status counts as success; an exception leaves status null, so
		// the result is false and the map is not changed.
		if (status != null && (status.isCreated() || status.isUpdated())) {
			result = true;
		}
		if(result){
			getMap().put(bookExtraInfo.getBookId(),bookExtraInfo);
		}
		return result;
	}

	public static int deleteByIds(List<String> ids) throws Exception {
		return getDao().deleteIds(ids);
	}

	public static List<BookExtraInfo> getList(){
		List<BookExtraInfo> infos=null;
		try {
			infos= getDao().queryForAll();
		}catch (Exception e){
			e.printStackTrace();
		}
		return infos;
	}

	public static Map<String,BookExtraInfo> getMap(){
		return extraMap;
	}

	public static void loadInit(){
		Map<String,BookExtraInfo> map=new HashMap<>();
		List<BookExtraInfo> infos=getList();
		if(infos!=null){
			for (BookExtraInfo extraInfo:infos){
				map.put(extraInfo.getBookId(),extraInfo);
			}
		}
		// An empty or failed query adds nothing; existing entries stay, and only ids found in the
		// database are overwritten.
		if(map.size()>0){
			extraMap.putAll(map);
		}
	}

	public static BookExtraInfo getBookExtraInfo(String bookId){
		return extraMap.get(bookId);
	}

	private static Dao<BookExtraInfo, String> getDao() throws Exception {
		if (dao == null) {
			dao = DBHelper.getDBHelperInstance(SupperApplication.getInstance()).getDao(BookExtraInfo.class);
		}
		return dao;
	}
}
