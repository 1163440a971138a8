/*
 * Manages statistics records in tj_stat_record through a static ORMLite DAO that is fetched
 * lazily. Records are created with a creation time and selected by status and upload count. They
 * are updated by id with a new status and, optionally, an upload count and last try time. They are
 * deleted by id, when their upload count is above 3, or oldest first once the table grows past a
 * limit.
 */
package com.pelverix.db;

import com.pelverix.base.SupperApplication;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import tracking.StatRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatRecordDao {

	private static volatile Dao<StatRecord, String> dao = null;

	public static List<StatRecord> getList() throws Exception {
		List<StatRecord> list = getDao().queryForAll();
		return list;
	}

	public static List<StatRecord> getWaitUploadList(int status, int limit) throws Exception {
		Map<String, Object> map = new HashMap<>();
		map.put("status", status);
		// A limit of zero or less drops the upload count condition, so rows with that status are
		// returned whatever their upload count.
		if (limit > 0) {
			map.put("upload_count", limit);
		}
		List<StatRecord> list = getDao().queryForFieldValues(map);
		return list;
	}

	public static List<String> getIdList(int status, int limit) throws Exception {
		String sql = "select rid from tj_stat_record where status = ? and upload_count = ?";
		// Unlike getWaitUploadList, this always applies the upload count condition; both values
		// are bound as strings.
		List<String[]> list = getDao().queryRaw(sql, status + "", limit + "").getResults();
		List<String> result = new ArrayList<>();
		if (list != null && list.size() > 0) {
			for (String[] item : list) {
				result.add(item[0]);
			}
		}
		return result;
	}

	public static long getCountByStatus(int status) throws Exception {
		QueryBuilder<StatRecord, String> builder = getDao().queryBuilder();
		builder.setWhere(builder.where().eq("status", status));
		return builder.countOf();
	}

	public static boolean create(StatRecord statRecord) {
		boolean result = false;
		if (statRecord == null) return result;
		statRecord.setupParams();
		Dao.CreateOrUpdateStatus status = null;
		try {
			// A zero or negative temp creation time counts as unset and is set to the current
			// clock.
			if (statRecord.getTempCreateTime() <= 0) {
				statRecord.setTempCreateTime(System.currentTimeMillis());
			}
			status = getDao().createOrUpdate(statRecord);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (status != null && (status.isCreated() || status.isUpdated())) {
			result = true;
		}
		return result;
	}

	public static int deleteByIds(List<String> ids) throws Exception {
		return getDao().deleteIds(ids);
	}

	public static int deleteInvalidIds() {
		int result;
		try {
			DeleteBuilder<StatRecord, String> deleteBuilder = getDao().deleteBuilder();
			// Deletes rows whose upload count is above 3 and returns how many were deleted, or -1
			// if the delete throws.
			deleteBuilder.setWhere(deleteBuilder.where().gt("upload_count", 3));
			result = deleteBuilder.delete();
		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}

	/**
	 * Trims the table to maxCount rows, oldest creation time first. It returns -1 or -2 when the
	 * first or second count is already within maxCount, and -200 when the fallback throws.
	 */
	public static int deleteInvalidIdsOnDataTooLarge(int maxCount) {
		int result = -100;
		try {
			try {
				long count = getDao().countOf();
				if (count <= maxCount) {
					return -1;
				}
				// Deletes the count − maxCount oldest rows in one statement: with 1200 rows and
				// maxCount 1000, that is the first 200 by create_time. An exception here is
				// swallowed and leaves result at -100, which triggers the fallback.
				result = getDao().executeRaw("delete from tj_stat_record where rid in ( select rid from tj_stat_record order by create_time asc limit 0 , ? )", String.valueOf(count - maxCount));
			} catch (Exception e) {

			}
			// fall back to deleting everything up to the cut-off creation time
			if (result <= 0) {
				long count = getDao().countOf();
				if (count <= maxCount) {
					return -2;
				}
				// Reads the create_time at offset count − maxCount (the 201st oldest in the
				// example) and deletes every row at or before it, which is at least 201 rows, more
				// if rows share that time.
				String sql = "select create_time from tj_stat_record order by create_time asc limit ?,1";
				String[] args = getDao().queryRaw(sql, count - maxCount + "").getFirstResult();
				if (args != null) {
					if (args.length > 0) {
						String createTime = args[0];
						sql = "delete from tj_stat_record where create_time <= ?";
						result = getDao().executeRaw(sql, createTime);
					}
				}
			}
		} catch (Exception e) {
			result = -200;
		}
		return result;
	}

	public static int updateStatusByIds(int newStatus, List<String> ids, int limit, long lastTryTime) throws Exception {
		int result = 0;
		// A null or empty id list returns 0 before any update is built; the overload below does
		// the same.
		if (ids == null || ids.size() == 0) {
			return result;
		}
		UpdateBuilder<StatRecord, String> updateBuilder = getDao().updateBuilder();
		Where<StatRecord, String> where = updateBuilder.where().in("rid", ids);
		updateBuilder.updateColumnValue("status", newStatus);
		// The upload count is overwritten with the given value, not incremented.
		updateBuilder.updateColumnValue("upload_count", limit);
		updateBuilder.updateColumnValue("upload_time", lastTryTime);
		updateBuilder.setWhere(where);
		result = updateBuilder.update();
		return result;
	}

	public static int updateStatusByIds(int newStatus, List<String> ids) throws Exception {
		int result = 0;
		if (ids == null || ids.size() == 0) {
			return result;
		}
		UpdateBuilder<StatRecord, String> updateBuilder = getDao().updateBuilder();
		Where<StatRecord, String> where = updateBuilder.where().in("rid", ids);
		updateBuilder.updateColumnValue("status", newStatus);
		updateBuilder.setWhere(where);
		result = updateBuilder.update();
		return result;
	}

	private static Dao<StatRecord, String> getDao() throws Exception {
		if (dao == null) {
			dao = DBHelper.getDBHelperInstance(SupperApplication.getInstance()).getDao(StatRecord.class);
		}
		return dao;
	}

}
