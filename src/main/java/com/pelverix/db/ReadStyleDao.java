/*
 * Keeps a single reading-style row with the fixed id 1. Saving overwrites that row, and loading
 * falls back to ReadStyle.createDefault when the row is missing or the query fails.
 */
package com.pelverix.db;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelverix.core.ReadStyle;
import com.j256.ormlite.dao.Dao;

@Singleton
public class ReadStyleDao {

	@Inject
	DBHelper dbHelper;

	Dao<ReadStyle, Integer> dao=null;

	public void saveReadStyle(ReadStyle readStyle) throws Exception{
		if(readStyle!=null){
			// Forcing id 1 makes every save replace the same row instead of adding a new one.
			readStyle.setId(1);
			getDao().createOrUpdate(readStyle);
		}
	}

	public ReadStyle getReadStyle() throws Exception{
		ReadStyle readStyle=null;
		try{
			readStyle= getDao().queryForId(1);
		}catch (Exception e){

		}
		if(readStyle==null){
			readStyle= ReadStyle.createDefault();
		}
		return readStyle;
	}

	private Dao<ReadStyle, Integer> getDao() throws Exception {
		if (this.dao == null) {
			this.dao = this.dbHelper.getDao(ReadStyle.class);
		}
		return this.dao;
	}

	public void setDbHelper(DBHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

	private static volatile ReadStyleDao instance = null;

	/**
	 * Builds an instance outside injection, wired to the shared DBHelper.
	 */
	public static ReadStyleDao getReadStyleDao(){
		if(instance==null){
			instance=new ReadStyleDao();
			instance.setDbHelper(DBHelper.getDBHelperInstance());
		}
		return instance;
	}
}
