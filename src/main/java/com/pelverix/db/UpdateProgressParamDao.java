/*
 * Stores progress parameters through an ORMLite DAO fetched lazily; they are read per user and
 * cleared all together.
 */
package com.pelverix.db;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelverix.model.UpdateProgressParam;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Singleton
public class UpdateProgressParamDao {

	@Inject
	DBHelper dbHelper;

	Dao<UpdateProgressParam, String> dao=null;

	public List<UpdateProgressParam> getUpdateProgressParamList(String userId) throws Exception{
		Map<String, Object> params=new HashMap<>();
		params.put("user_id",userId);
		// Matches user_id exactly; a user with no saved parameters gets an empty list.
		return getDao().queryForFieldValues(params);
	}

	public void saveUpdateProgressParam(UpdateProgressParam param) throws Exception{
		getDao().createOrUpdate(param);
	}

	public void removeAll() throws Exception{
		DeleteBuilder<UpdateProgressParam, String> db= getDao().deleteBuilder();
		// Deletes every row whose book_id is not null, so rows with a null book_id remain.
		db.setWhere(db.where().isNotNull("book_id"));
		db.delete();
	}

	private Dao<UpdateProgressParam, String> getDao() throws Exception {
		if (this.dao == null) {
			this.dao = this.dbHelper.getDao(UpdateProgressParam.class);
		}
		return this.dao;
	}
}
