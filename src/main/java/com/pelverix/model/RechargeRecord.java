/*
 * ORMLite row for one recharge order in table _recharge_record, keyed by orderId; column names are
 * fixed to the field names, so renaming a Java field does not rename its column.
 */
package com.pelverix.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 充值订单记录，存于表 _recharge_record
 */
@DatabaseTable(tableName = "_recharge_record")
public class RechargeRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * As the primary key, orderId means two records with the same id cannot both exist in the
	 * table.
	 */
	@DatabaseField(columnName = "orderId", id = true)
	private String orderId;

	@DatabaseField(columnName = "userId")
	private String userId;

	/**
	 * 支付渠道，9 为 paypal
	 */
	@DatabaseField(columnName = "payChannel")
	private int payChannel;

	/**
	 * 0 为尚未通知服务器
	 */
	@DatabaseField(columnName = "noticeStatus")
	private int noticeStatus;

	/**
	 * The price is a float, so amounts are kept in binary floating point and may not be exact
	 * decimals.
	 */
	@DatabaseField(columnName = "price")
	private float price;

	@DatabaseField(columnName = "goldNum")
	private int goldNum;

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public void setGoldNum(int goldNum) {
		this.goldNum = goldNum;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getUserId() {
		return userId;
	}

	public int getPayChannel() {
		return payChannel;
	}

	public void setPayChannel(int payChannel) {
		this.payChannel = payChannel;
	}

	public int getNoticeStatus() {
		return noticeStatus;
	}

	public void setNoticeStatus(int noticeStatus) {
		this.noticeStatus = noticeStatus;
	}

	public float getPrice() {
		return price;
	}

	public int getGoldNum() {
		return goldNum;
	}
}
