/*
 * Checks under Robolectric that a recharge record saved through RechargeRecordDao is listed for
 * its user and is still reported as not yet successful. Each test starts from storage wiped by
 * DbTestSupport.reset.
 */
package com.pelverix.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelverix.model.RechargeRecord;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RechargeRecordDaoTest {

	private RechargeRecordDao dao;

	@Before
	public void setUp() throws Exception {
		// Wipes stored state first, so records left by other tests cannot change the counts
		// asserted below.
		DbTestSupport.reset();
		dao = DbTestSupport.injector(RuntimeEnvironment.getApplication()).getInstance(RechargeRecordDao.class);
	}

	@Test
	public void keepsARechargeUntilTheServerIsNotified() throws Exception {
		RechargeRecord record = new RechargeRecord();
		record.setOrderId("order-1");
		record.setUserId("U9");
		record.setPrice(6f);
		record.setGoldNum(600);

		assertTrue(dao.saveOrUpdate(record));

		assertEquals(1, dao.getRechargeRecordListByUserId("U9").size());
		// The lookup uses "u9" although the record was saved under "U9", so the test expects it to
		// ignore case and to map the order id to the status string "0".
		assertEquals(Map.of("order-1", "0"), dao.getUnSuccessRechargeRecordListByUserId("u9"));
	}
}
