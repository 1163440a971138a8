/*
 * Checks that UserDao saves a login user and finds it again by an id given in another case and
 * with surrounding spaces. It also checks that saving makes that user the current account in
 * AccountUtils.
 */
package com.pelverix.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.pelverix.model.User;
import com.pelverix.util.AccountUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDaoTest {

	private UserDao dao;

	@Before
	public void setUp() throws Exception {
		DbTestSupport.reset();
		Application app = RuntimeEnvironment.getApplication();
		// AccountUtils is given the application before the DAO is used, because the test later
		// reads the current user back from it.
		AccountUtils.init(app);
		dao = DbTestSupport.injector(app).getInstance(UserDao.class);
	}

	@Test
	public void savesTheLoginUserAndFindsItIgnoringCase() throws Exception {
		User user = new User();
		user.setUserID("Reader01");
		user.setPlatform("wx");
		user.setAndroidGoldNum(30);
		dao.saveOrUpdateUserNew(user);

		User found = dao.getUser("  reader01 ");
		assertEquals("Reader01", found.getUserID());
		assertEquals("wx", found.getPlatform());
		assertEquals(30, found.getAndroidGoldNum());
		assertEquals("Reader01", AccountUtils.getUser().getUserID());
		// An unknown id still yields a User object with no platform set rather than null; a null
		// result would fail here with a NullPointerException.
		assertNull(dao.getUser("nobody").getPlatform());
	}
}
