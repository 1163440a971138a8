/*
 * Queries and saves recharge records through an ORMLite DAO, fetched lazily and keyed by order id.
 * Lookups by user match either exactly through the query builder or case-insensitively through raw
 * SQL. The raw queries keep only rows whose noticeStatus is 0.
 */
package com.pelverix.db;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelverix.model.RechargeRecord;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Singleton
public class RechargeRecordDao {

	@Inject
	DBHelper dbHelper;

	Dao<RechargeRecord, String> dao=null;

	public RechargeRecord getRechargeRecord(String orderID) throws Exception{
		// Returns null when no row has that order id.
		RechargeRecord rr=getDao().queryForId(orderID);
		return rr;
	}

	public List<RechargeRecord> getRechargeRecordListByUserId(String userID) throws Exception{
		QueryBuilder<RechargeRecord, String> builder= getDao().queryBuilder();
		// Matches userId exactly, unlike the raw queries below, which compare lowercased values.
		builder.setWhere(builder.where().eq("userId",userID));
		List<RechargeRecord> list= builder.query();
		return list;
	}

	public Map<String,String> getUnSuccessRechargeRecordListByUserId(String userID) throws Exception{
		String sql="select orderId,payChannel from _recharge_record where noticeStatus=0 and LOWER(userId)=LOWER(?)";
		List<String[]> list= getDao().queryRaw(sql,userID).getResults();
		Map<String,String> result=new HashMap<>();
		if(list!=null&&list.size()>0){
			for (String[] args:list){
				// Maps each order id to its pay channel; if an order id repeats, only its last
				// channel is kept.
				result.put(args[0],args[1]);
			}
		}
		return result;
	}

	public List<RechargeRecord> getPaypalRecordListByUserId(String userID) throws Exception{
		String sql="select orderId,userId,price,goldNum from _recharge_record where payChannel=9 and noticeStatus=0 and LOWER(userId)=LOWER(?)";
		List<String[]> list= getDao().queryRaw(sql,userID).getResults();
		List<RechargeRecord> data=new ArrayList<>();
		if(list!=null&&list.size()>0){
			for (String[] args:list){
				RechargeRecord rr=new RechargeRecord();
				rr.setOrderId(args[0]);
				rr.setUserId(args[1]);
				// Raw results are strings, so price and gold count are parsed here; a value that
				// is not a number makes the method throw NumberFormatException.
				rr.setPrice(Float.valueOf(args[2]));
				rr.setGoldNum(Integer.parseInt(args[3]));
				data.add(rr);
			}
		}
		return data;
	}

	public boolean saveOrUpdate(RechargeRecord rr) throws Exception{
		boolean result=false;
		if(rr!=null){
			Dao.CreateOrUpdateStatus status=getDao().createOrUpdate(rr);
			// Only a created or updated status counts as success; null input returns false without
			// touching the database.
			if(status!=null&&(status.isCreated()||status.isUpdated())){
				result=true;
			}
		}
		return result;
	}

	private Dao<RechargeRecord, String> getDao() throws Exception {
		if (this.dao == null) {
			this.dao = this.dbHelper.getDao(RechargeRecord.class);
		}
		return this.dao;
	}
}
