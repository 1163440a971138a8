/*
 * Saves and looks up short essay records by id, with a static map shared by all instances acting
 * as a read-through cache in front of the ORMLite DAO.
 */
package com.pelverix.db;

import com.google.inject.Inject;
import com.pelverix.model.ShortEssayRecord;
import com.j256.ormlite.dao.Dao;

import java.util.HashMap;
import java.util.Map;

public class ShortEssayRecordDao {

	@Inject
	DBHelper dbHelper;
	Dao<ShortEssayRecord, String> dao=null;
	private static volatile Map<String,ShortEssayRecord> AllMap=new HashMap<>();

	public Dao<ShortEssayRecord, String> getDao() throws Exception{
		if(dao==null){
			dao=dbHelper.getDao(ShortEssayRecord.class);
		}
		return dao;
	}

	public boolean saveOrUpdate(ShortEssayRecord shortEssayRecord){
		boolean result=false;
		try {
			Dao.CreateOrUpdateStatus status=getDao().createOrUpdate(shortEssayRecord);
			if(status.isCreated()||status.isUpdated()){
				AllMap.put(shortEssayRecord.getId(),shortEssayRecord);
			}
			result=true;
		}catch (Exception e){
			e.printStackTrace();
		}
		return result;
	}

	public ShortEssayRecord getShortEssayRecord(String id){
		ShortEssayRecord record=AllMap.get(id);
		if(record==null){
			try {
				// On a cache miss the database is queried, but the result is not put into the map;
				// a failure is printed and gives null.
				record=getDao().queryForId(id);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return record;
	}
}
