/*
 * Looks up and saves users through an ORMLite DAO fetched lazily. getUser matches ids
 * case-insensitively and falls back to AccountUtils' default user. Saves go to AccountUtils first
 * and then to the database.
 */
package com.pelverix.db;

import common.StringUtil;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelverix.model.User;
import com.pelverix.util.AccountUtils;
import com.j256.ormlite.dao.Dao;

import java.util.List;

@Singleton
public class UserDao {
	
	@Inject
	DBHelper dbHelper;
	
	Dao<User, String> dao=null;
	
	public List<User> getUserList() throws Exception{
		return getDao().queryForAll();
	}
	
	public User getUser(String userID) {
		if (!StringUtil.isEmpty(userID)) {
			// Surrounding spaces are trimmed before matching; an empty id skips the database and
			// returns the default user.
			String newUserId = userID.trim();
			String[] sqls = {
					"select userID from _user where LOWER(userID)=LOWER(?)",
					"select userID from _user where userID=? COLLATE NOCASE"
			};
			String cacheUserId = null;
			// try each lookup until one returns a row
			for (String sql : sqls) {
				try {
					List<String[]> list = getDao().queryRaw(sql, newUserId).getResults();
					if (list != null && list.size() > 0) {
						// The id is taken from the first matching row in its stored case, so
						// queryForId can fetch the record by its exact key; the second query runs
						// only if the first finds nothing or throws.
						cacheUserId = list.get(0)[0];
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			User user = null;
			try {
				if(StringUtil.isNotEmpty(cacheUserId)){
					user = getDao().queryForId(cacheUserId);
				}
			} catch (Exception e) {

			}
			if (user != null) return user;
			return AccountUtils.getDefaultUser();
		} else {
			return AccountUtils.getDefaultUser();
		}
	}
	
	public void saveOrUpdateUser(User user) throws Exception{
		if(user!=null){
			AccountUtils.saveUser(user);
			getDao().createOrUpdate(user);
		}
	}

	public void saveOrUpdateUserNew(User user) throws Exception{
		if(user!=null){
			AccountUtils.saveUser(user);
			getDao().createOrUpdate(user);
		}
	}
	
	public boolean deleteAll() throws Exception{
		return false;
	}
	
	private Dao<User, String> getDao() throws Exception {
		if (this.dao == null) {
			this.dao = this.dbHelper.getDao(User.class);
		}
		return this.dao;
	}
}
