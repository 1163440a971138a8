/*
 * Checks that ReadStyleDao keeps a single reading style. It saves the loaded style with changes,
 * then a new default style with id 7, and expects reading back to give the second style's values
 * with one row in the table.
 */
package com.pelverix.db;

import static org.junit.Assert.assertEquals;

import com.pelverix.core.ReadStyle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReadStyleDaoTest {

	@Before
	public void setUp() throws Exception {
		DbTestSupport.reset();
		// Creates the DBHelper singleton on the application, which the no-argument
		// getDBHelperInstance and getReadStyleDao below then use.
		DBHelper.getDBHelperInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void keepsOneStyleThatIsReadBack() throws Exception {
		ReadStyleDao dao = ReadStyleDao.getReadStyleDao();
		ReadStyle style = dao.getReadStyle();
		style.setFontSize(60);
		style.setBackgroundId("green");
		dao.saveReadStyle(style);
		ReadStyle other = ReadStyle.createDefault();
		other.setId(7);
		other.setFontSize(36);
		// The style with a different id still does not add a row.
		dao.saveReadStyle(other);

		ReadStyle back = ReadStyleDao.getReadStyleDao().getReadStyle();
		assertEquals(36, back.getFontSize());
		// The background set on the first style is gone, so the second save replaced the stored
		// style rather than merging with it.
		assertEquals(null, back.getBackgroundId());
		assertEquals(1, DBHelper.getDBHelperInstance().getDao(ReadStyle.class).countOf());
	}
}
